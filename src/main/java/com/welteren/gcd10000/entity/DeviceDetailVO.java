/*
 * A serializable value object holding one device's details as strings: id, name, version, type,
 * time, network, several switch states, SD card, IR-cut and mirror, with a getter and setter for
 * each. Nothing validates or converts the values.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

public class DeviceDetailVO implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -1280146890438199131L;
	private String did;
	private String name;
	private String version;
	private String devType;
	private String devTime;
	private String network;
	/**
	 * The switch states are kept as raw strings; no parsing or allowed values are enforced here.
	 */
	private String recordSwitch;
	private String alarmSwitch;
	private String promptSwitch;
	private String sdCard;
	private String ircut;
	private String mirror;
	
	/**
	 * Leaves every field null.
	 */
	public DeviceDetailVO() {
		super();
	}

	/**
	 * Only did and name are set; all other fields stay null.
	 */
	public DeviceDetailVO(String did, String name) {
		super();
		this.did = did;
		this.name = name;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getDevTime() {
		return devTime;
	}

	public void setDevTime(String devTime) {
		this.devTime = devTime;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getRecordSwitch() {
		return recordSwitch;
	}

	public String getAlarmSwitch() {
		return alarmSwitch;
	}

	public String getPromptSwitch() {
		return promptSwitch;
	}

	public void setRecordSwitch(String recordSwitch) {
		this.recordSwitch = recordSwitch;
	}

	public void setAlarmSwitch(String alarmSwitch) {
		this.alarmSwitch = alarmSwitch;
	}

	public String getSdCard() {
		return sdCard;
	}

	public void setSdCard(String sdCard) {
		this.sdCard = sdCard;
	}

	public void setPromptSwitch(String promptSwitch) {
		this.promptSwitch = promptSwitch;
	}

	public String getIrcut() {
		return ircut;
	}

	public void setIrcut(String ircut) {
		this.ircut = ircut;
	}

	public String getMirror() {
		return mirror;
	}

	public void setMirror(String mirror) {
		this.mirror = mirror;
	}
}
