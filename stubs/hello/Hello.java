/*
 * Stand-in for the publisher's application: the sample that stubs/publish packs into pars/hello.par.
 * It prints what the launcher hands it, then closes the launcher window through its class loader.
 */
package hello;

import javax.swing.Action;

/**
 * Sample application run by the launcher.
 */
public final class Hello {

    private Hello() {
    }

    /**
     * Prints the arguments and the launcher's properties, then closes the launcher window.
     *
     * @param args the launcher's arguments
     */
    public static void main(String[] args) {
        System.out.println("Hello from the PAR, arguments: " + String.join(" ", args));
        final String app = System.getProperty("boot.app.name");
        for (String key : new String[] { "apphome", "codebase", "clearall", "uuid" }) {
            System.out.println(app + "." + key + " = " + System.getProperty(app + "." + key));
        }
        // The PAR class loader is an Action: disabling it closes the launcher window
        ((Action) Hello.class.getClassLoader()).setEnabled(false);
    }
}
