package com.welteren.push;

/**
 * The two processes that keep each other alive: for each, its process name and the service and
 * receiver that run in it.
 */
public class PushConfigurations {
	public final PushConfiguration PUSH_PROCESS_MAIN;
	public final PushConfiguration PUSH_PROCESS_PRO;

	public PushConfigurations(PushConfiguration configurationMain, PushConfiguration configurationPro,
			Object listener) {
		this.PUSH_PROCESS_MAIN = configurationMain;
		this.PUSH_PROCESS_PRO = configurationPro;
	}

	public static class PushConfiguration {
		public final String PROCESS_NAME;
		public final String SERVICE_NAME;
		public final String RECEIVER_NAME;

		public PushConfiguration(String processName, String serviceName, String receiverName) {
			this.PROCESS_NAME = processName;
			this.SERVICE_NAME = serviceName;
			this.RECEIVER_NAME = receiverName;
		}
	}
}
