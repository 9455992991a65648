package valnedor;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class ValneDorApp extends SingleFrameApplication {

    protected String argsFileName;

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // The framework calls initialize before startup, so argsFileName is already set when the
        // view is built.
        show(new ValneDorView(this, argsFileName));
    }

    @Override protected void ready() {
    }

    @Override protected void initialize(String[] args) {
        // Manage initialization of variables and parameters
        if (args.length >= 1) {
            // Only the first argument is used; any further arguments are ignored.
            argsFileName = args[0];
        } else {
            // With no arguments, the view gets this fixed default name.
            argsFileName = "SV_Remote_Java";
        }
    }

    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of ValneDorApp
     */
    public static ValneDorApp getApplication() {
        return Application.getInstance(ValneDorApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(ValneDorApp.class, args);
    }
}
