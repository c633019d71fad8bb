package lang;

import multime.MultiME;

import unnamed.Localizer;

/** Finnish localization */
public class Lang_FI extends Localizer {

static {
    // Reports the class name on initialization, as the English and Portuguese classes do.
    MultiME.classLoaded("lang.Lang_FI");
}

public Lang_FI() {
   strings.put("goto", "Menn\u00e4");
   strings.put("reset", "palauttaa");
   strings.put("cancel", "Hylk\u00e4\u00e4");
   strings.put("back", "Peruuttaa");
   strings.put("exit_button", "Lopettaa");
   strings.put("marks", "Merkitsij\u00e4");
   strings.put("save", "tallenna");
   strings.put("ok", "OK");
   strings.put("close", "sulje");
   strings.put("gps_on", "GPS on");
   strings.put("gps_off", "GPS off");
   strings.put("routes", "radat = train / rattaat = auto");
   strings.put("nav2", "Navigoida merkitsijalle");
   strings.put("refresh", "toistaa");
   strings.put("options", "m\u00e4\u00e4ritykset / vapaus valita");
   strings.put("help", "Ohje / apu");
   strings.put("error", "Erehdys");
   strings.put("navigation", "Navigaatio");
   strings.put("fullscreen", "Koko kangas");
   strings.put("marksaved", "Merkitsij\u00e4 tallenna");
   strings.put("loaded", "ladattu");
   strings.put("wait", "odottaa");
   strings.put("kmh", "km/h");
   strings.put("km", "km");
}

/**
 * Makes the same report on demand.
 */
public static void staticClinitSuperClone() {
    MultiME.classLoaded("lang.Lang_FI");
}

public static void staticSuperCleaningRoutine() {}
}
