package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.settings.TargetSetting;

/**
 * The secure connection tool: authenticates to the target's secure target service, installs
 * the ssh key and keeps the connection alive until the target ends it.
 */
public class QConnDoorCommandLine extends AbstractQConnDoorCommandLine {

	public QConnDoorCommandLine() {
		super("QConnDoorCommandLine", null);
	}

	@Override
	public void createConnection() throws Exception {
		// targetVersion has already been validated as an integer from 1 to 2, so parseInt here
		// does not throw.
		TargetSetting setting = new TargetSetting(getOptions().get(TARGET_HOST_OPTION_NAME).getValue(), QCONNDOOR_PORT,
				Integer.parseInt(getOptions().get(TARGET_VERSION_OPTION_NAME).getValue()),
				getOptions().get(DEVICE_PASSWORD_OPTION_NAME).getValue(), false);
		// On failure this throws SecureTargetConnectionException after the registry has logged it,
		// and run() then ends quietly.
		IConnectionRegistry.INSTANCE.createConnectionToTarget(setting, loadSSHKey(), true);
	}

	public static void main(String[] args) {
		new QConnDoorCommandLine().run(args);
	}
}
