// Stand-in for a friend's phone that receives "send to a friend" (connect menu item 142).
// A plain Java program, not part of the game: on BlueCove's emulated stack it offers OBEX Object
// Push (UUID 0x1105), accepts one object, saves it under its name in the directory given as the
// first argument (default: the current one), prints "received NAME SIZE bytes: CONTENT" and exits.
// Run it with the EmuServer of the README running, from the project folder:
//   mvn -q exec:exec -Dexec.args="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
//        -Dbluecove.emu.rmiRegistryPort=8090 -cp %classpath stubs/FriendPhone.java /tmp/friend"
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class FriendPhone extends ServerRequestHandler {
	private final File dir;
	private volatile File saved;

	FriendPhone(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) {
		try {
			receiveOne(new File(args.length > 0 ? args[0] : "."));
			System.exit(0);
		} catch (Exception e) {
			System.out.println("friend's phone failed: " + e);
			System.exit(1);
		}
	}

	static void receiveOne(File dir) throws Exception {
		dir.mkdirs();
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		SessionNotifier server = (SessionNotifier) Connector.open(
				"btgoep://localhost:0000110500001000800000805F9B34FB;name=OBEX Object Push");
		System.out.println("friend's phone " + local.getBluetoothAddress() + " waits for an object push");
		FriendPhone handler = new FriendPhone(dir);
		server.acceptAndOpen(handler);
		synchronized (handler) {
			while (handler.saved == null) {
				handler.wait(60000);
			}
		}
		Thread.sleep(500);
		server.close();
	}

	public int onPut(Operation op) {
		try {
			HeaderSet headers = op.getReceivedHeaders();
			String name = (String) headers.getHeader(HeaderSet.NAME);
			if (name == null) {
				name = "object.bin";
			}
			InputStream in = op.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0) {
				data.write(buf, 0, n);
			}
			in.close();
			File file = new File(dir, new File(name).getName());
			FileOutputStream out = new FileOutputStream(file);
			data.writeTo(out);
			out.close();
			System.out.println("received " + file.getName() + " " + data.size() + " bytes: "
					+ new String(data.toByteArray(), "ISO-8859-1"));
			synchronized (this) {
				saved = file;
				notifyAll();
			}
			return ResponseCodes.OBEX_HTTP_OK;
		} catch (IOException e) {
			System.out.println("push failed: " + e);
			return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
		}
	}
}
