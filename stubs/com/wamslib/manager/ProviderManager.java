// Stand-in for the WAMS ad library's provider manager (the library can't be had here): it carries nothing.
package com.wamslib.manager;

public class ProviderManager {
}
