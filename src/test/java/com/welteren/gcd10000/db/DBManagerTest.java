/*
 * Checks DBManager's static calls on the Robolectric database. The areas are devices kept per
 * user, the single login session with its alarm flag, and alarm push messages with counting,
 * paging and deletion. Each test writes rows through the add calls and reads them back through the
 * find calls. The config runs the tests under a plain Application instead of the one in the
 * manifest.
 */
package com.welteren.gcd10000.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.PageVO;
import com.welteren.gcd10000.entity.PushVO;
import com.welteren.gcd10000.entity.SessionVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** Rules of the local database that the device list, login and alarm-message jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBManagerTest {
	/**
	 * Every DBManager call takes this context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void devicesAreAddedFoundUpdatedAndDeletedPerUser() {
		// DeviceAddLocalActivity adds local devices under user "-1"; HomeLocalFragment lists them.
		DeviceVO first = new DeviceVO("-1", "AZWYZ-123456-ABCDE", "cam one", "admin", "secret", "10.0.0.2");
		DeviceVO second = new DeviceVO("-1", "AGLSP-654321-EDCBA");
		second.setName("cam two");
		// addDevice returns a positive value for a stored row.
		assertTrue(DBManager.addDevice(context, first) > 0);
		assertTrue(DBManager.addDevice(context, second) > 0);
		// A device of another user, "42", shows that the finds and deletes stay within one user;
		// the return value of this add is not checked.
		DBManager.addDevice(context, new DeviceVO("42", "AZWYZ-000000-OTHER"));

		// A null did works as "all devices of this user".
		List<DeviceVO> mine = DBManager.findDevices(context, new DeviceVO("-1", null));
		assertEquals(2, mine.size());
		// newest first; id is the row's place in the page, not a stored value
		assertEquals("AGLSP-654321-EDCBA", mine.get(0).getDid());
		assertEquals(Integer.valueOf(1), mine.get(0).getId());
		DeviceVO found = mine.get(1);
		assertEquals("cam one", found.getName());
		assertEquals("admin", found.getUsername());
		assertEquals("secret", found.getPassword());
		assertEquals("10.0.0.2", found.getLocalIp());

		// a blank password clears the stored one; fields left null keep theirs
		DeviceVO edit = new DeviceVO("-1", "AZWYZ-123456-ABCDE");
		edit.setPassword("  ");
		// updateDevice returns the number of rows changed, here the one matching user and did.
		assertEquals(1, DBManager.updateDevice(context, edit));
		found = DBManager.findDevices(context, new DeviceVO("-1", "AZWYZ-123456-ABCDE")).get(0);
		assertEquals("", found.getPassword());
		assertEquals("cam one", found.getName());

		DBManager.deleteDevices(context, new DeviceVO("-1", "AZWYZ-123456-ABCDE"));
		mine = DBManager.findDevices(context, new DeviceVO("-1", null));
		assertEquals(1, mine.size());
		assertEquals("AGLSP-654321-EDCBA", mine.get(0).getDid());
		// Deleting user "-1"'s device left user "42"'s row in place.
		assertEquals(1, DBManager.findDevices(context, new DeviceVO("42", null)).size());
	}

	@Test
	public void sessionKeepsAlarmFlagUntilLogout() {
		// LoginActivity stores the session, SetActivity flips the alarm flag, logout deletes it.
		assertNull(DBManager.findSession(context, new SessionVO()));
		// The fifth argument becomes the user id and the sixth the alarm flag, as the reads below
		// show.
		DBManager.addSession(context, new SessionVO("KEY", "user@example.com", "pw", "c1", "7", true));
		SessionVO session = DBManager.findSession(context, new SessionVO());
		assertEquals("7", session.getUserId());
		assertEquals(Boolean.TRUE, session.getIsAlarm());

		// The update matches the session by user id "7", changes one row and sets the flag to
		// false.
		assertEquals(1, DBManager.updateSession(context, new SessionVO("7", Boolean.FALSE)));
		assertEquals(Boolean.FALSE, DBManager.findSession(context, new SessionVO()).getIsAlarm());

		DBManager.deleteSession(context, new SessionVO());
		assertNull(DBManager.findSession(context, new SessionVO()));
	}

	@Test
	public void pushMessagesPageNewestFirstAndDeleteByKey() {
		// DPS_Service stores each alarm; MainActivity and PushMessageActivity read the newest count.
		DBManager.addPush(context, new PushVO("1", "D1", "0", "cam", "2024-05-01 08:00:00", "1", "1"));
		DBManager.addPush(context, new PushVO("2", "D1", "0", "cam", "2024-05-02 08:00:00", "2", "2"));
		DBManager.addPush(context, new PushVO("1", "D2", "1", "cam2", "2024-05-01 09:00:00", "1", "3"));
		// getCountPush with an empty PushVO counts all rows.
		assertEquals(3, DBManager.getCountPush(context, new PushVO()));

		// Sorted by time descending, the order is 05-02 08:00 (D1), then 05-01 09:00 (D2), then
		// 05-01 08:00 (D1). Offset 0 with count 1 returns the first row, and offset 1 with count 1
		// returns the second.
		List<PushVO> newest = DBManager.findBatchPush(context, new PushVO(), new PageVO("time", "desc"), 0, 1);
		assertEquals(1, newest.size());
		assertEquals("2", newest.get(0).getCount());
		List<PushVO> second = DBManager.findBatchPush(context, new PushVO(), new PageVO("time", "desc"), 1, 1);
		assertEquals("D2", second.get(0).getDid());

		// deleting goes by type, did, channel and time: the other messages of D1 stay
		PushVO picked = newest.get(0);
		picked.setSelected(true);
		// removePush takes a list and deletes the item marked selected.
		DBManager.removePush(context, Arrays.asList(picked));
		assertEquals(2, DBManager.getCountPush(context, new PushVO()));
		PushVO ofD1 = new PushVO(null, "D1", null, null);
		// A null page and null paging return every matching row.
		List<PushVO> left = DBManager.findBatchPush(context, ofD1, null, null, null);
		assertEquals(1, left.size());
		assertEquals("2024-05-01 08:00:00", left.get(0).getTime());
		// The row read back has a selected flag that is null or false; the flag set on the removed
		// object does not come back from storage.
		assertFalse(left.get(0).getSelected() != null && left.get(0).getSelected());
	}
}
