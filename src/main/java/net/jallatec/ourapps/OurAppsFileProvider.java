/*
 * Subclasses FileProvider unchanged, giving the app a provider class of its own.
 */
package net.jallatec.ourapps;

import androidx.core.content.FileProvider;

public class OurAppsFileProvider extends FileProvider {
}
