/*
 * Abstract Android service base class that declares no members of its own.
 */
package com.norvovex.loader.code;

import android.app.Service;

public abstract class RuntimeService extends Service {}
