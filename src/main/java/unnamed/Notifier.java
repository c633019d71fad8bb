/*
 * Plays one of three preloaded WAV sounds and drives the backlight and vibration through
 * Irc.display. The constructor closes any earlier players, then creates, realizes and prefetches
 * one player per sound into static fields shared by all instances. Each play method stops every
 * player before starting its own, so sounds do not overlap; before a Notifier is built, or after
 * staticSuperCleaningRoutine, the players are null and playing does nothing.
 */
package unnamed;

import inettools.Irc;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import multime.MultiME;

public final class Notifier {

	private static Player infoPlayer;
	private static Player actionPlayer;
	private static Player messagePlayer;

	private InputStream soundStream;
	
	public Notifier() {
		// The players of an earlier instance are closed first. Any failure is ignored, which can
		// leave some players null; the play methods skip those.
		staticSuperCleaningRoutine();
		try {
			soundStream = MultiME.getResourceAsStream(getClass(), "/sounds/info.wav", "cg");
			infoPlayer = Manager.createPlayer(soundStream, "audio/x-wav");
			infoPlayer.realize();
			infoPlayer.prefetch();

			soundStream = MultiME.getResourceAsStream(getClass(), "/sounds/action.wav", "cg");
			actionPlayer = Manager.createPlayer(soundStream, "audio/x-wav");
			actionPlayer.realize();
			actionPlayer.prefetch();

			soundStream = MultiME.getResourceAsStream(getClass(), "/sounds/message.wav", "cg");
			messagePlayer = Manager.createPlayer(soundStream, "audio/x-wav");
			messagePlayer.realize();
			messagePlayer.prefetch();
		} catch (Exception e) {
		}
	}
	
	/**
	 * A MediaException from any stop reaches the caller, whose catch then skips starting the new
	 * sound.
	 */
	private static void stopAll() throws MediaException {
		if (infoPlayer != null)
			infoPlayer.stop();
		if (actionPlayer != null)
			actionPlayer.stop();
		if (messagePlayer != null)
			messagePlayer.stop();
	}
	
	public static void playInfo() {
		try {
			Notifier.stopAll();
			if (infoPlayer != null)
				infoPlayer.start();
		} catch (MediaException e) {
		}
	}
	
	public static void playAction() {
		try {
			Notifier.stopAll();
			if (actionPlayer != null)
				actionPlayer.start();
		} catch (MediaException e) {
		}
	}

	public static void playMessage() {
		try {
			Notifier.stopAll();
			if (messagePlayer != null)
				messagePlayer.start();
		} catch (MediaException e) {
		}
	}

	public static void backlightOff() {
		Irc.display.flashBacklight(0);
	}

	private static void backlightOn() {
		Irc.display.flashBacklight(255);
	}
	
	/**
	 * Five calls with no pause between them, alternating 255 and 0 and ending on 255.
	 */
	public static void flashBacklight() {
		Notifier.backlightOn();
		Notifier.backlightOff();
		Notifier.backlightOn();
		Notifier.backlightOff();
		Notifier.backlightOn();
	}
	
	public static void vibrate() {
		Irc.display.vibrate(200);
	}

	static {
		MultiME.classLoaded("cg");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cg");
	}

	/**
	 * Closing releases each player, and nulling the fields makes the play methods skip them.
	 */
	public static void staticSuperCleaningRoutine() {
		if (infoPlayer != null)
			infoPlayer.close();
		if (actionPlayer != null)
			actionPlayer.close();
		if (messagePlayer != null)
			messagePlayer.close();
		infoPlayer = null;
		actionPlayer = null;
		messagePlayer = null;
	}
}
