/*
 * Stand-in for the YAJSW service wrapper's WrapperJVMMain (the wrapper is a host program that runs this server as a
 * service; its wrapperApp.jar is not served by any registry). As in the real wrapper, WRAPPER_MANAGER is null when the
 * program is not started by the wrapper. A service wrapper started with -Dwrapper.standin=true gets a manager that
 * records the startup report and answers restart by ending the JVM with exit code 3, which a wrapper treats as
 * "restart me".
 */
package org.rzo.yajsw.app;

public class WrapperJVMMain {
	public static final Manager WRAPPER_MANAGER = Boolean.getBoolean("wrapper.standin") ? new Manager() : null;

	public static class Manager {
		public void reportServiceStartup() {
			System.out.println("wrapper: service started");
		}

		public void restart() {
			System.out.println("wrapper: restart requested");
			System.exit(3);
		}
	}
}
