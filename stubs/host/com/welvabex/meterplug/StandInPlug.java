package com.welvabex.meterplug;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a metering BLE plug (a device: not rebuilt, only what the app's protocol needs), on
 * Robolectric's Bluetooth shadows. It is in range under an advertised name and an address; when the
 * app connects it offers one service with 2A00 (name, read), FFF1 (version and serial, read;
 * firmware data, write), FFF3 (commands, write) and FFF4 (replies, notify), and answers every frame
 * written to FFF3 by notifying on FFF4, in 20-byte pieces. Frames: 0f, L, command, ..., checksum,
 * ff ff, L + 4 bytes in all; the checksum is the low byte of 1 plus the bytes from 2 up to it.
 * Its answers come from its own state; a firmware image is plain text whose first line may read
 * "VER 3.30", the version the plug reports once that image is in.
 */
public class StandInPlug {
	public final BluetoothDevice device;
	/** Out of range, it is not heard, does not connect and answers nothing. */
	public boolean inRange = true;
	public String name;
	public boolean on = true;
	public int powerMw;
	public int nfc = 0;
	public boolean led = true;
	public int price = 10;
	public int currency = 1;
	/** Serial bytes 0..10, version at 11 (major) and 12 (minor). */
	public byte[] version = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 3, 20};
	/** Five records of 22 bytes, as rule frames carry them. */
	public byte[] rules = new byte[110];
	/** Timer bytes 4..11 of the last timer frame: flag, s, min, h, day, month, year high, low. */
	public byte[] timer = new byte[8];
	public int[] hourly = new int[24];
	public int[] daily = new int[30];
	/** The firmware bytes gathered from FFF1 during the last upgrade. */
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	/** The command byte of the last frame it answered. */
	public int lastCommand = -1;

	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private int pendingLength = 0;
	private boolean receiving = false;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic nameChar, verChar, cmdChar, replyChar;

	public StandInPlug(BluetoothAdapter adapter, String advertised, String address, String name, int powerMw) {
		this.name = name;
		this.powerMw = powerMw;
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(advertised);
		shadowOf(device).setGattConnectionInterceptor(this::onConnect);
	}

	static UUID uuid(int shortId) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
	}

	public String versionText() {
		return String.format("%d.%02d", version[11], version[12]);
	}

	private void onConnect(BluetoothGatt g) {
		if (!inRange) {
			return;
		}
		gatt = g;
		ShadowBluetoothGatt shadow = shadowOf(g);
		app = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		nameChar = new BluetoothGattCharacteristic(uuid(0x2A00), BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		verChar = new BluetoothGattCharacteristic(uuid(0xFFF1),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		cmdChar = new BluetoothGattCharacteristic(uuid(0xFFF3), BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		replyChar = new BluetoothGattCharacteristic(uuid(0xFFF4), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		replyChar.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(nameChar);
		service.addCharacteristic(verChar);
		service.addCharacteristic(cmdChar);
		service.addCharacteristic(replyChar);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(replyChar);
		showState();
		shadow.setGattCallback(new Link());
		shadow.notifyConnection(device.getAddress());
	}

	/** Sits between Robolectric's gatt and the app's callback, and sees what the app reads and writes. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			app.onCharacteristicRead(g, c, value, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue();
			app.onCharacteristicWrite(g, c, status);
			if (c == verChar && receiving) {
				firmware.write(value, 0, value.length);
			} else if (c == cmdChar) {
				join(value);
			}
			showState();
		}
	}

	/** What the plug's readable characteristics hold. */
	private void showState() {
		nameChar.setValue(name.getBytes(StandardCharsets.UTF_8));
		verChar.setValue(version.clone());
	}

	private void join(byte[] piece) {
		if (pending.size() == 0) {
			if (piece.length < 2 || piece[0] != 0x0f) {
				return;
			}
			pendingLength = (piece[1] & 0xff) + 4;
		}
		pending.write(piece, 0, piece.length);
		if (pending.size() >= pendingLength) {
			byte[] frame = pending.toByteArray();
			pending.reset();
			answer(frame);
		}
	}

	private void answer(byte[] f) {
		if (!inRange) {
			return;
		}
		int cmd = f[2] & 0xff;
		lastCommand = cmd;
		switch (cmd) {
		case 2:
			int end = 4;
			while (end < 24 && f[end] != 0) {
				end++;
			}
			name = new String(f, 4, end - 4, StandardCharsets.UTF_8);
			reply(cmd);
			break;
		case 3:
			on = f[4] == 1;
			reply(cmd, 0, on ? 1 : 0);
			break;
		case 4:
			reply(cmd, 0, on ? 1 : 0, nfc, powerMw >>> 24, powerMw >>> 16, powerMw >>> 8, powerMw);
			break;
		case 6:
			rules = Arrays.copyOfRange(f, 4, 114);
			reply(cmd);
			break;
		case 7:
			reply(cmd, 0, rules);
			break;
		case 8:
			timer = Arrays.copyOfRange(f, 4, 12);
			reply(cmd);
			break;
		case 9:
			reply(cmd, 0, timer);
			break;
		case 10:
			byte[] h = new byte[48];
			for (int i = 0; i < 24; i++) {
				h[i * 2] = (byte) (hourly[i] >> 8);
				h[i * 2 + 1] = (byte) hourly[i];
			}
			reply(cmd, 0, h);
			break;
		case 11:
			byte[] d = new byte[120];
			for (int i = 0; i < 30; i++) {
				for (int j = 0; j < 4; j++) {
					d[i * 4 + j] = (byte) (daily[i] >>> (24 - 8 * j));
				}
			}
			reply(cmd, 0, d);
			break;
		case 15:
			if (f[4] == 0) {
				led = true;
				price = 10;
				currency = 1;
				rules = new byte[110];
				timer = new byte[8];
			} else if (f[4] == 1) {
				led = f[5] == 1;
			} else if (f[4] == 3) {
				price = f[5] & 0xff;
				currency = f[6];
			}
			reply(cmd, 0, f[4]);
			break;
		case 16:
			reply(cmd, 0, led ? 1 : 0, nfc, price, currency);
			break;
		case 51:
			reply(cmd, 0, powerMw >>> 24, powerMw >>> 16, powerMw >>> 8, powerMw);
			break;
		case 0xff:
			upgrade(f);
			break;
		default:
			reply(cmd);
			break;
		}
	}

	private void upgrade(byte[] f) {
		switch (f[4]) {
		case 0:
			reply(0xff, 0, 0);
			break;
		case 1:
			firmware.reset();
			receiving = true;
			reply(0xff, 0, 1);
			break;
		case 2:
			receiving = false;
			int sum = 1;
			for (byte b : firmware.toByteArray()) {
				sum += b & 0xff;
			}
			boolean good = (sum & 0xffff) == (((f[5] & 0xff) << 8) | (f[6] & 0xff));
			if (good) {
				String image = new String(firmware.toByteArray(), StandardCharsets.ISO_8859_1);
				if (image.startsWith("VER ")) {
					String[] v = image.substring(4, image.indexOf('.') + 3).split("\\.");
					version[11] = (byte) Integer.parseInt(v[0]);
					version[12] = (byte) Integer.parseInt(v[1]);
				}
			}
			reply(0xff, 0, good ? 2 : 3);
			break;
		}
	}

	private void reply(int cmd, Object... payload) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x0f);
		b.write(0);
		b.write(cmd);
		for (Object p : payload) {
			if (p instanceof byte[]) {
				b.write((byte[]) p, 0, ((byte[]) p).length);
			} else {
				b.write(((Number) p).intValue());
			}
		}
		if (payload.length == 0) {
			b.write(0);
		}
		byte[] frame = Arrays.copyOf(b.toByteArray(), b.size() + 3);
		frame[1] = (byte) (frame.length - 4);
		int sum = 1;
		for (int i = 2; i < frame.length - 3; i++) {
			sum += frame[i] & 0xff;
		}
		frame[frame.length - 3] = (byte) sum;
		frame[frame.length - 2] = (byte) 0xff;
		frame[frame.length - 1] = (byte) 0xff;
		for (int i = 0; i < frame.length; i += 20) {
			send(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
		}
	}

	/** Notifies one piece on FFF4, as it stands. */
	public void send(byte[] piece) {
		replyChar.setValue(piece);
		app.onCharacteristicChanged(gatt, replyChar);
	}

	/** The link drops: the app's callback for it hears so, even where the app has let the link go. */
	public void dropLink() {
		app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
	}
}
