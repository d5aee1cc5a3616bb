// Stand-in for the AIR runtime's Java API (com.adobe.fre), which is not to be had here: only the
// members the extensions call. The runtime creates the extension and calls createContext.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
