/*
 * Stores the IRC client's settings and its connection profiles in two MultiME record stores. In
 * "irccfg", record 1 holds a version marker, record 2 the selected profile index and record 3 the
 * global settings. In "ircprof", record 1 is an index of profile names and record ids, and each
 * profile's fields sit in the record that the index names. load checks the marker first: a
 * mismatch wipes both stores and writes the current values back, and a match reads records 2 and
 * 3. load then fills recordIds and loads the selected profile. saveProfile and deleteProfile keep
 * the index and recordIds in step through updateProfileRecords.
 */
package unnamed;

import inettools.Irc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

public final class IrcSettings {
	/**
	 * Record ids in the "ircprof" store, in the same order as the names in its index record, so a
	 * profile number is a position here; loadProfileNames fills it and updateProfileRecords
	 * rebuilds it on every add, rename or delete.
	 */
	public int[] recordIds;

	public String profileName;
	public String nick;
	public String ident;
	public String server;
	public int port;
	public String channels;
	public String nickPassword;
	public String realName;
	public String quitMessage;
	public String autoJoin;
	public String versionReply;
	/**
	 * Position in recordIds of the selected profile; -1 makes loadProfile fill in the built-in
	 * defaults.
	 */
	public int currentProfile = -1;
	
	public boolean showJoinPart = true;
	public boolean logToFile = false;
	public boolean showTimestamps = true;
	public boolean sortUsers = true;
	
	public boolean beepOnHighlight = false;
	public boolean ignoreNotices = false;
	public boolean flashOnMessage = true;
	public boolean vibrateOnMessage = true;
	
	public int historyLines = 20;

	public boolean playSounds = false;
	public boolean playActionSound = false;
	public boolean playInfoSound = false;
	public boolean playMessageSound = false;
	public boolean vibrateEnabled = false;
	public boolean backlightFlash = false;
	public boolean notifyAll = false;
	
	public int colorScheme = 0;
	
	public int nickColumnWidth = 8;
	public String charset = "Windows-1251";

	/**
	 * Default comes from the localized string table at construction; load overwrites it from saved
	 * settings.
	 */
	public String userInfoValue = Irc.lang.getString("userinfovalue");
	public String messageFormat = "%bold%%color%8,2%nick%%color%%bold%, ";
	
	public int maxLines = 15;
	public int sortMode = 0;

	public IrcSettings() {
	}

	/**
	 * Must run before the profile methods, since it is what fills recordIds through
	 * loadProfileNames; the selected profile is read last, once both stores are in their expected
	 * shape.
	 */
	public final void load() {
		try {
			RecordStore rs = MultiME.openRecordStore("irccfg", true, "cf");
			rs.getNumRecords();
			String prevVersion = "";
			
			// A fresh store has no record 1, so getRecord throws and the empty marker sends
			// control into the reset branch.
			try {
				prevVersion = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
			} catch (Exception e) {
				prevVersion = "";
			}
			
			// Any marker other than this exact string wipes both stores, so every saved profile
			// and setting is dropped and the current field values become the stored settings.
			if (!prevVersion.equals("1.7 beta 5")) {
				// The store is closed first because an open record store cannot be deleted.
				rs.closeRecordStore();
				try {
					// Failures here, such as a store that does not exist yet, are ignored so the
					// rebuild still runs.
					MultiME.deleteRecordStore("irccfg", "cf");
					MultiME.deleteRecordStore("ircprof", "cf");
				} catch (Exception e) {
				}
				
				// In a newly created store record ids start at 1, so the marker lands in record 1
				// and the empty records take ids 2, 3 and 4; setRecord in saveCurrentProfile and
				// saveSettings needs ids 2 and 3 to exist already.
				rs = MultiME.openRecordStore("irccfg", true, "cf");
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream	  oo = new DataOutputStream(bo);
				byte[]				  data;

				oo.writeUTF("1.7 beta 5");
				data = bo.toByteArray();
				oo.close();
				rs.addRecord(data, 0, data.length);

				data = new byte[0];
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				saveCurrentProfile();
				saveSettings();
				
				// The profile store was just deleted, so no profile exists: -1 selects the defaults.
				currentProfile = -1;
			} else {
				// Record 2 holds only the selected profile index as one int.
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(
						rs.getRecord(2)));
				currentProfile = is.readInt();
				is = new DataInputStream(new ByteArrayInputStream(rs
						.getRecord(3)));
				// Fields are read in exactly the order saveSettings writes them; the stream
				// carries no tags, so adding or moving a field on one side only shifts every value
				// after it.
				logToFile = is.readBoolean();
				sortUsers = is.readBoolean();
				showJoinPart = is.readBoolean();
				
				beepOnHighlight = is.readBoolean();
				ignoreNotices = is.readBoolean();
				flashOnMessage = is.readBoolean();

				colorScheme = is.readInt();

				playSounds = is.readBoolean();
				playActionSound = is.readBoolean();
				playInfoSound = is.readBoolean();
				playMessageSound = is.readBoolean();
				vibrateEnabled = is.readBoolean();
				backlightFlash = is.readBoolean();
				notifyAll = is.readBoolean();
				
				nickColumnWidth = is.readInt();
				charset = is.readUTF();
				sortMode = is.readInt();
				maxLines = is.readInt();

				userInfoValue = is.readUTF();
				messageFormat = is.readUTF();
				showTimestamps = is.readBoolean();
				vibrateOnMessage = is.readBoolean();
				historyLines = is.readInt();
				is.close();
			}
			
			rs.closeRecordStore();
		} catch (Exception e) {
			// A failure above is only printed: fields read before it keep their new values, the
			// rest keep their defaults, and the profile is still loaded below.
			e.printStackTrace();
		}

		// Called for filling recordIds, which loadProfile needs for any non-negative index; the
		// returned names are dropped here.
		loadProfileNames();
		loadProfile(currentProfile);
	}

	/**
	 * The index in record 1 is an int count, then for each profile its name as UTF and its record
	 * id as int. Returns null if reading fails, leaving recordIds as it was.
	 */
	public final String[] loadProfileNames() {
		String[] profileNames = null;
		
		try {
			RecordStore rs = MultiME.openRecordStore("ircprof", true, "cf");
			if (rs.getNumRecords() != 0) {
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(
						rs.getRecord(1)));
				// Closing here does not affect parsing, which works only on the byte array already
				// fetched.
				rs.closeRecordStore();
	
				int count = is.readInt();
				profileNames = new String[count];
				
				recordIds = new int[count];
				
				for (int i = 0; i < profileNames.length; i++) {
					profileNames[i] = is.readUTF();
					recordIds[i] = is.readInt();
				}
	
				is.close();
			} else {
				// Four zero bytes decode as a count of 0, so the new index is a valid empty list
				// sitting in record 1, where updateProfileRecords expects it.
				byte[] profilesInfo = new byte[4];
				rs.addRecord(profilesInfo, 0, profilesInfo.length);
				rs.closeRecordStore();
				
				recordIds = new int[0];
				profileNames = new String[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return profileNames;
	}

	/**
	 * An index at or past recordIds.length leaves every profile field unchanged; for a stored
	 * profile the store is opened without create, so a missing store only prints an exception.
	 */
	public final void loadProfile(int num) {
		if (num < 0) {
			profileName = "Default";
			nick = "";
			ident = "";
			server = "irc.tic-tac.ru";
			port = 6667;
			channels = "#inettools";
			nickPassword = "";
			realName = "";
			quitMessage = "";
			autoJoin = "";
			versionReply = "InetTools IRC 1.7 beta 5  от ExampleDev.";
		} else if (num < recordIds.length) {
			int recordId = recordIds[num];
			
			try {
				RecordStore rs = MultiME.openRecordStore("ircprof", false, "cf");

				// Record ids start at 1, so an id of 0 or less is not read and the fields stay as
				// they were.
				if (recordId > 0) {
					DataInputStream is = new DataInputStream(new ByteArrayInputStream(
							rs.getRecord(recordId)));
					
					// Read order mirrors the write order in saveProfile.
					profileName = is.readUTF();
					nick = is.readUTF();
					ident = is.readUTF();
					server = is.readUTF();
					port = is.readInt();
					channels = is.readUTF();
					nickPassword = is.readUTF();
					realName = is.readUTF();
					quitMessage = is.readUTF();
					autoJoin = is.readUTF();
					versionReply = is.readUTF();
				}
				
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An index equal to the current count is out of range for updateProfileRecords, so it appends
	 * an entry and an empty record that saveProfile then fills; with two profiles this saves as
	 * number 2.
	 */
	public final void saveNewProfile() {
		saveProfile(recordIds.length);
	}

	/**
	 * The index is updated first because that call rebuilds recordIds and, for a new profile,
	 * creates its record; recordIds[num] below relies on it.
	 */
	public final void saveProfile(int num) {
		try {
			RecordStore rs = MultiME.openRecordStore("ircprof", false, "cf");
			updateProfileRecords(rs, num, profileName);
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream	  oo = new DataOutputStream(bo);
			byte[]				  data;
			
			oo.writeUTF(profileName);
			oo.writeUTF(nick);
			oo.writeUTF(ident);
			oo.writeUTF(server);
			oo.writeInt(port);
			oo.writeUTF(channels);
			oo.writeUTF(nickPassword);
			oo.writeUTF(realName);
			oo.writeUTF(quitMessage);
			oo.writeUTF(autoJoin);
			oo.writeUTF(versionReply);
			data = bo.toByteArray();
			oo.close();
			rs.setRecord(recordIds[num], data, 0, data.length);
			
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The record id is read from recordIds before updateProfileRecords replaces that array with
	 * the shortened list.
	 */
	public final void deleteProfile(int num) {
		try {
			RecordStore rs = MultiME.openRecordStore("ircprof", false, "cf");
			rs.deleteRecord(recordIds[num]);
			updateProfileRecords(rs, num, null);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the index in record 1 and rebuilds recordIds from it. A null name with an index in
	 * range deletes that entry, an index out of range appends profile, and a name with an index in
	 * range renames in place. Example: index [A,B,C], delete 1 gives count 2; i=0 copies A, i=1
	 * skips B and copies C. Deleting 2 instead copies A and B and never reaches C, whose bytes are
	 * left behind.
	 */
	private void updateProfileRecords(RecordStore rs, int num, String profile)
			throws Exception {
		byte[]	ob = rs.getRecord(1);
		DataInputStream	  oi = new DataInputStream(new ByteArrayInputStream(ob));
		ByteArrayOutputStream postProfiles = new ByteArrayOutputStream();
		DataOutputStream	  oo = new DataOutputStream(postProfiles);

		byte[]				  data;

		int profileCount = oi.readInt();
		int addProfile = 0;
		
		if (profile == null && num >= 0 && num < profileCount) {
			// Удаляем существующий профиль
			profileCount--;
			recordIds = new int[profileCount];
			// The entries after it move down one place, so the current index follows its profile.
			if (num < currentProfile)
				currentProfile--;
		} else if (num < 0 || num >= profileCount) {
			// Добавляем новый профиль
			profileCount++;
			recordIds = new int[profileCount];
			
			addProfile = 1;
		} else if (profile == null) {
			return;
		}
		
		oo.writeInt(profileCount);
		int i;
		
		for (i = 0; i < profileCount; i++) {
			// On append the loop stops one short, leaving i at the last slot for the entry written
			// after the loop.
			if (i == profileCount - 1 && addProfile == 1)
				// Добавляем последний профиль
				break;

			// A rename changes only the name; the record id is carried over.
			if (i == num) {
				if (profile != null) {
					// Заменяем имя текущего профиля
					oi.readUTF();
					oo.writeUTF(profile);
					
					recordIds[i] = oi.readInt();
					oo.writeInt(recordIds[i]);
					continue;
				} else {
					// Удаляем текущий профиль
					oi.readUTF();
					oi.readInt();
				}
			}
			
			// Переносим профиль
			oo.writeUTF(oi.readUTF());
			
			recordIds[i] = oi.readInt();
			oo.writeInt(recordIds[i]);
		}
		
		if (addProfile == 1) {
			// Добавляем новый профиль
			oo.writeUTF(profile);
			
			// The next id is read before addRecord, so the id stored in the index is the one the
			// empty record receives; saveProfile fills that record afterwards.
			recordIds[i] = rs.getNextRecordID();
			oo.writeInt(recordIds[i]);
			rs.addRecord(new byte[0], 0, 0);
		}
		
		data = postProfiles.toByteArray();
		oi.close();
		oo.close();
		rs.setRecord(1, data, 0, data.length);
		
		// Keeps the selection within the new list: deleting the selected last profile moves it to
		// the new last one, and deleting the only profile gives -1, the defaults. Deleting a
		// selected profile elsewhere leaves the index pointing at the profile that followed it.
		if (currentProfile >= recordIds.length)
			currentProfile = recordIds.length - 1;
	}

	/**
	 * Returns null, not an empty array, when TextUtils.isEmpty reports nothing; otherwise the
	 * semicolon-separated names.
	 */
	public final String[] getChannels() {
		if (TextUtils.isEmpty(channels))
			return null;
		
		return TextUtils.split(channels, ";");
	}

	public final String[] getAutoJoinList() {
		if (TextUtils.isEmpty(autoJoin))
			return null;

		return TextUtils.split(autoJoin, ";");
	}

	/**
	 * Overwrites record 2 of "irccfg", which must already exist; the rebuild in load adds it
	 * before calling here.
	 */
	public final void saveCurrentProfile() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream	  oo = new DataOutputStream(bo);
			RecordStore			  rs;
			
			byte[]				  data;

			oo.writeInt(currentProfile);
			data = bo.toByteArray();
			oo.close();
			bo.close();

			rs = MultiME.openRecordStore("irccfg", true, "cf");
			rs.setRecord(2, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write order must stay in step with the reads in load; record 3 is replaced whole.
	 */
	public final void saveSettings() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream	  oo = new DataOutputStream(bo);
			RecordStore			  rs;
			
			byte[]				  data;

			oo.writeBoolean(logToFile);
			oo.writeBoolean(sortUsers);
			oo.writeBoolean(showJoinPart);
			oo.writeBoolean(beepOnHighlight);
			oo.writeBoolean(ignoreNotices);
			oo.writeBoolean(flashOnMessage);
			oo.writeInt(colorScheme);
			oo.writeBoolean(playSounds);
			oo.writeBoolean(playActionSound);
			oo.writeBoolean(playInfoSound);
			oo.writeBoolean(playMessageSound);
			oo.writeBoolean(vibrateEnabled);
			oo.writeBoolean(backlightFlash);
			oo.writeBoolean(notifyAll);
			oo.writeInt(nickColumnWidth);
			oo.writeUTF(charset);
			oo.writeInt(sortMode);
			oo.writeInt(maxLines);
			oo.writeUTF(userInfoValue);
			oo.writeUTF(messageFormat);
			oo.writeBoolean(showTimestamps);
			oo.writeBoolean(vibrateOnMessage);
			oo.writeInt(historyLines);

			data = bo.toByteArray();
			oo.close();
			bo.close();

			rs = MultiME.openRecordStore("irccfg", true, "cf");
			rs.setRecord(3, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static {
		MultiME.classLoaded("cf");
	}

	/**
	 * Repeats the static initializer's call.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cf");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
