/*
 * Keeps the app's devices in one process-wide registry: a static list that holds display order and
 * a static map from did to the same DeviceVO objects. The mutators update both views: adds append
 * or prepend to the list and put into the map, deletes remove from both, and the set methods
 * change the list entry in place and put it again. insert and update also start a background
 * thread that calls DevicesManage.checkStatus for the did. Only updateOnlineState is synchronized;
 * the other methods take no lock.
 */
package com.welteren.gcd10000.global;

import android.os.Handler;
import android.util.Log;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FList {
	/**
	 * Eagerly created singleton; since the collections are static as well, every caller shares
	 * them.
	 */
	private static FList manager = new FList();
	private static List<DeviceVO> lists = new ArrayList<DeviceVO>();
	private static HashMap<String, DeviceVO> maps = new HashMap<String, DeviceVO>();

	public static FList getInstance() {
		return manager;
	}

	/**
	 * Returns the field itself, so a caller that adds or removes through it changes the list
	 * without touching the map.
	 */
	public List<DeviceVO> list() {
		return lists;
	}

	public HashMap<String, DeviceVO> map() {
		return maps;
	}
	
	public DeviceVO get(int position){
		// Only positions at or past the end give null.
		if(position >= lists.size()){
			return null;
		}
		return lists.get(position);
	}
	
	public DeviceVO getDeviceVOById(String did) {
		
		DeviceVO deviceVO = maps.get(did);
		
		return deviceVO;
	}
	public int getState(String did) {
		int state = Constants.DeviceState.OFFLINE;
		DeviceVO deviceVO = maps.get(did);
		// An unknown did counts as OFFLINE; a known device whose isOnline is empty counts as
		// ONLINING.
		if(deviceVO == null) {
			return state;
		}
		state = Tools.isEmpty(deviceVO.getIsOnline()) ? Constants.DeviceState.ONLINING : deviceVO.getIsOnline();
		return state;
	}

	public void setAllOffLine() {
		int size = lists.size();
		if (size > 0) {
			for (DeviceVO deviceVO : lists) {
				deviceVO.setIsOnline(Constants.DeviceState.OFFLINE);
				maps.put(deviceVO.getDid(), deviceVO);
			}
		}
	}

	/**
	 * 设置设备状态
	 * 
	 * @param DID
	 * @param state
	 */
	public void setState(String DID, int state) {
		if (maps != null) {
			// Searches the list, not the map, so a did held only in the map is not changed; the
			// first match wins.
			for (DeviceVO d : lists) {
				if (d.getDid().equals(DID)) {
					d.setIsOnline(state);
					maps.put(DID, d);
					return;
				}
			}

		}
	}

	/**
	 * 设置设备密码是否正确
	 * 
	 * @param DID
	 * @param isValidPwd
	 */
	public void setValidPwd(String DID, Integer isValidPwd) {
		if (maps != null) {
			for (DeviceVO d : lists) {
				if (d.getDid().equals(DID)) {
					d.setValidPwd(isValidPwd);
					maps.put(DID, d);
					return;
				}
			}

		}
	}
	
	/**
	 * 设置设备重播状态
	 * 
	 * @param DID
	 * @param isPlayback
	 */
	public void setPlayback(String DID, boolean isPlayback) {
		if (maps != null) {
			for (DeviceVO d : lists) {
				if (d.getDid().equals(DID)) {
					d.setPlayback(isPlayback);
					maps.put(DID, d);
					return;
				}
			}

		}
	}
	
	/**
	 * 设置设备连接人数
	 * 
	 * @param DID
	 * @param tooMany
	 */
	public void setTooMany(String DID, boolean tooMany) {
		if (maps != null) {
			for (DeviceVO d : lists) {
				if (d.getDid().equals(DID)) {
					d.setTooMany(tooMany);
					maps.put(DID, d);
					return;
				}
			}

		}
	}
	
	/**
	 * 设置遮拦效果
	 */
	public void setOpenMask(String DID, boolean openMask) {
		if(maps != null) {
			for (DeviceVO deviceVO : lists) {
				if(deviceVO.getDid().equals(DID)) {
					deviceVO.setIsOpenMask(openMask);
					maps.put(DID, deviceVO);
					return;
				}
			}
		}
	}

	public int size() {
		return lists.size();
	}

	/**
	 * 删除设备
	 * 
	 * @param deviceVO
	 * @param position
	 * @param mHandler
	 */
	public void delete(DeviceVO deviceVO, int position, Handler mHandler) {
		// Removes by did from the map but by position from the list, so position must be where
		// deviceVO sits in lists or the two views diverge; message 0 goes to mHandler after both
		// removals.
		maps.remove(deviceVO.getDid());
		lists.remove(position);
		mHandler.sendEmptyMessage(0);
	}
	
	/**
	 * 删除设备
	 * 
	 * @param deviceVO
	 * @param position
	 */
	public void delete(DeviceVO deviceVO, int position) {
		maps.remove(deviceVO.getDid());
		lists.remove(position);
	}
	
	public void put(DeviceVO device) {
		if(device != null) {
			// For a known did, copies the incoming state, password flag and too-many flag onto the
			// stored object, and the incoming object itself is not kept; an empty isOnline becomes
			// ONLINING.
			if(maps.containsKey(device.getDid())) {
				int isOnline = Tools.isEmpty(device.getIsOnline()) ? Constants.DeviceState.ONLINING :device.getIsOnline();
				setState(device.getDid(), isOnline);
				setValidPwd(device.getDid(), device.getValidPwd());
				setTooMany(device.getDid(), device.isTooMany());
			}else{
				maps.put(device.getDid(), device);
				lists.add(device);
			}
			
		}
	}

	public void clear() {
		lists.clear();
		maps.clear();
	}
	
	/**
	 * 列表为空或有读取中的设备时返回true，否则返回false
	 */
	public boolean isAllLoaded(){
		boolean isLoad = false;
		if(!lists.isEmpty()){
			for (DeviceVO deviceVO : lists) {
				// Stops at the first ONLINING device; devices with an empty isOnline are skipped.
				if(!Tools.isEmpty(deviceVO.getIsOnline()) && deviceVO.getIsOnline() == Constants.DeviceState.ONLINING){
					isLoad = true;
					break;
				}
			}
		}else{
			isLoad = true;
		}
		return isLoad;
	}
	
	/**
	 * 添加新设备 对象deviceVO
	 * 
	 */
	public void insert(DeviceVO deviceVO) {
		Log.e("flist", "insert");
		// Copying through a temporary list puts the new device at index 0 and shifts the rest back
		// by one; no duplicate check is made.
		List<DeviceVO> list = new ArrayList<DeviceVO>();
		list.add(deviceVO);
		list.addAll(lists);
		lists.clear();
		lists.addAll(list);
		list.clear();
		final String did = deviceVO.getDid();
		maps.put(did, deviceVO);
		// checkStatus runs on its own thread, so insert returns without waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DevicesManage.getInstance().checkStatus(did);
			}
		}).start();
	}

	/**
	 * 更新列表
	 * 
	 * @param deviceVO
	 */
	public void updateData(DeviceVO deviceVO) {
		int index = 0;
		// If no list entry has the did, the list stays unchanged but the map still gets the
		// object.
		for (DeviceVO d : lists) {
			if (d.getDid().equals(deviceVO.getDid())) {
				lists.set(index, deviceVO);
				break;
			}
			index++;
		}
		maps.put(deviceVO.getDid(), deviceVO);
	}
	
	/**
	 * 更新列表
	 * 
	 * @param deviceVO
	 */
	public void update(DeviceVO deviceVO) {
		int index = 0;
		for (DeviceVO d : lists) {
			if (d.getDid().equals(deviceVO.getDid())) {
				lists.set(index, deviceVO);
				break;
			}
			index++;
		}
		final String did = deviceVO.getDid();
		maps.put(did, deviceVO);
		new Thread(new Runnable() {
			@Override
			public void run() {
				DevicesManage.getInstance().checkStatus(did);
			}
		}).start();
	}

	/**
	 * 判断设备是否存在
	 * 
	 * @param devDid
	 * @return
	 */
	public DeviceVO isDeviceVO(String devDid) {
		return maps.get(devDid);
	}

	/**
	 * 判断设备是否是本地设备
	 * 
	 * @param did
	 * @return
	 */
	public boolean isLocalDevice(String did) {
		boolean isExist = false;
		if (!Tools.isEmpty(did)) {
			// A did with dashes is also tried without them, so AB-CD matches an entry stored as
			// ABCD.
			if (did.contains("-")) {
				String devid = did.replace("-", "");
				boolean flag1 = isDeviceVO(did) != null;
				boolean flag2 = isDeviceVO(devid) != null;
				if (flag1 || flag2) {
					isExist = true;
				} else {
					isExist = false;
				}
			} else if (did.length() == 17) {
				StringBuffer sb = new StringBuffer();
				sb.append(did.substring(0, 6)).append("-");
				sb.append(did.substring(7, 12)).append("-");
				sb.append(did.substring(13));
				boolean flag1 = isDeviceVO(did) != null;
				boolean flag2 = isDeviceVO(sb.toString()) != null;
				if (flag1 || flag2) {
					isExist = true;
				} else {
					isExist = false;
				}
			}
		}
		return isExist;
	}

	/**
	 * 检查所有设备的在线状态
	 */
	public synchronized void updateOnlineState() {
		if (lists.size() > 0) {
			// The Handler binds to the calling thread's looper, so the checks run later on that
			// thread, 10 ms apart per device.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					for (DeviceVO deviceVO : lists) {
						try {
							Thread.sleep(10);
							DevicesManage.getInstance().checkStatus(deviceVO.getDid());
						} catch (Exception e) {
							Log.e("Flist", e.toString(), e);
						}
					}
				}
			});

		}
	}

}
