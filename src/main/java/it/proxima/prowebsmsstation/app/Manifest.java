/*
 * Holds the app's own C2D_MESSAGE permission name as a constant that code can reference.
 */
package it.proxima.prowebsmsstation.app;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE="it.proxima.prowebsmsstation.app.permission.C2D_MESSAGE";
    }
}
