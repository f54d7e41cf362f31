package com.welteren.gcd10000.entity;

import com.welteren.gcd10000.utils.RecordInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A camera of the user, a row of t_device, with its connection state while the app runs. Field
 * names are the column names; every field is an object type so that one left null is neither
 * written nor matched (see SQLHelper.convertMapByBean). validPwd 1 means the stored password was
 * refused.
 */
public class DeviceVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String userId;
	private String did;
	private String name;
	private String username;
	private String password;
	private String localIp;
	private String caddr;
	private String devType;
	private String type;
	private String ver;
	private Integer isOnline;
	private Integer validPwd;
	private Boolean tooMany;
	private Boolean isAP;
	private Boolean isOpenMask;
	private Boolean playback;
	private Integer playCount;
	private Long statusTime;
	private Long currentTime;
	private List<RecordInfo> recordList;

	public DeviceVO() {
	}

	public DeviceVO(String userId, String did) {
		this.userId = userId;
		this.did = did;
	}

	public DeviceVO(String userId, String did, String localIp, String name) {
		this(userId, did);
		this.localIp = localIp;
		this.name = name;
	}

	public DeviceVO(String userId, String did, String name, String username, String password, String localIp) {
		this(userId, did, localIp, name);
		this.username = username;
		this.password = password;
	}

	/**
	 * A demo device: sn is the app key the demo list belongs to, count how often it was watched.
	 */
	public DeviceVO(String sn, String did, String name, String username, String password, int count) {
		this.did = did;
		this.name = name;
		this.username = username;
		this.password = password;
		this.playCount = count;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getCaddr() {
		return caddr;
	}

	public void setCaddr(String caddr) {
		this.caddr = caddr;
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public Integer getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(Integer isOnline) {
		this.isOnline = isOnline;
	}

	public Integer getValidPwd() {
		return validPwd;
	}

	/**
	 * Whether the device refused the password (validPwd 1).
	 */
	public boolean isValidPwd() {
		return validPwd != null && validPwd == 1;
	}

	public void setValidPwd(Integer validPwd) {
		this.validPwd = validPwd;
	}

	public boolean isTooMany() {
		return tooMany != null && tooMany;
	}

	public void setTooMany(boolean tooMany) {
		this.tooMany = tooMany;
	}

	public boolean isAP() {
		return isAP != null && isAP;
	}

	public void setIsAP(boolean isAP) {
		this.isAP = isAP;
	}

	public void setIsOpenMask(boolean isOpenMask) {
		this.isOpenMask = isOpenMask;
	}

	public void setPlayback(boolean playback) {
		this.playback = playback;
	}

	public Integer getPlayCount() {
		return playCount;
	}

	public Long getStatusTime() {
		return statusTime;
	}

	public void setStatusTime(Long statusTime) {
		this.statusTime = statusTime;
	}

	public Long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(Long currentTime) {
		this.currentTime = currentTime;
	}

	/**
	 * The connection records of this run; never null.
	 */
	public List<RecordInfo> getRecordList() {
		if (recordList == null) {
			recordList = new ArrayList<RecordInfo>();
		}
		return recordList;
	}
}
