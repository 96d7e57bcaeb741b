/*
 * Subclasses FileProvider with no changes, giving a separate provider class.
 */
package com.melromex.equitrace;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
