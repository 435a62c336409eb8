/*
 * Empty abstract base type that declares no members of its own.
 */
package com.norvovex.loader.code;

public abstract class LoaderComponent {
}
