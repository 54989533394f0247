/*
 * Stand-in for a webOS device (phone or emulator) as the SDK library lists it. The device
 * stand-in is a folder of this machine: the device's file system root.
 */
package com.belraria.webos.device;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.belraria.novacom.INovacomDevice;

public class Device implements INovacomDevice {

	private final String name;
	private final File root;
	private final String id;

	Device(String name, File root) {
		this.name = name;
		this.root = root.getAbsoluteFile();
		this.id = digest(this.root.getPath());
	}

	public String getName() throws IOException {
		return name;
	}

	/**
	 * The device's unique id, made from its folder.
	 */
	public String getId() {
		return id;
	}

	public File getRoot() {
		return root;
	}

	public DeviceInfo getDeviceInfo() {
		return () -> name;
	}

	public DeviceConnection connect() throws IOException {
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("device " + name + " is not reachable: no folder " + root);
		}
		return new DeviceConnection(this);
	}

	private static String digest(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%040x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
