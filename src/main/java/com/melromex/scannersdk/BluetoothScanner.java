/*
 * Describes a scanner found by discovery. It is either a classic Bluetooth device that wraps a
 * BluetoothDevice, or a BLE entry known only by its name.
 */
package com.melromex.scannersdk;

import android.bluetooth.BluetoothDevice;

public class BluetoothScanner {
	
	public enum ScannerType { 
		BLUETOOTH, 
		BLE 
	}
	
	private String name;
	private BluetoothDevice device;
	private String type;
	private ScannerType scannerType;

	public BluetoothScanner(BluetoothDevice device, String type){
		this.device = device;
		this.name = device.getName();
		this.scannerType = ScannerType.BLUETOOTH;
		this.type = type;
	}

	/**
	 * The BLE form leaves device and type null, so callers must check getScannerType before using
	 * them.
	 */
	public BluetoothScanner(String name){
		this.device = null;
		this.name = name;
		this.scannerType = ScannerType.BLE;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getName() {
		return name;
	}

	public ScannerType getScannerType() {
		return scannerType;
	}

	public String getType() {
		return type;
	}
}
