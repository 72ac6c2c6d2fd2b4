/**
 * This module allows running Java application packaged as PAR files.
 *
 */
module cl.pelnorex.boot.app {
    exports cl.pelnorex.boot.app;

    requires java.base;
    // Swing, AWT events, java.beans listeners and Desktop browsing all come from java.desktop.
    requires java.desktop;
    requires java.logging;
    requires java.net.http;
    requires java.prefs;
}
