// Stand-in for the outside BAR archive and manifest library: a localized manifest (MANIFEST_xx.bbr).
package com.garrobex.tools.bar.internal.manifest;

public class LocalizedManifest extends Manifest
{
}
