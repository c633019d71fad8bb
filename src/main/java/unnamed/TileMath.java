/*
 * Maps geographic coordinates onto a square Mercator world of 256-pixel tiles whose side doubles
 * with each zoom step above 1, and back again. Longitude maps linearly to pixel x, and latitude
 * goes through the Mercator formula, using the series-based logarithm, exponential and arc tangent
 * helpers defined here. Pixel positions divide into tile indices, and those indices become
 * quadtree keys or a tile-server request string. The remaining static helpers format coordinates
 * and distances as text, decode UTF-8 bytes, convert line endings, split lines into fields and
 * rotate a pixel buffer. The only shared state is the static crlf array, set when the class loads.
 */
package unnamed;

import multime.MultiME;

/** Converts between lat/lon coordinates and pixel coordinates.
 */
public final class TileMath {
    /**
     * Two bytes, carriage return then line feed, set by the static initializer and set again by
     * staticClinitSuperClone.
     */
    public static byte[] crlf;

    static {
        // staticClinitSuperClone repeats these same two steps.
        MultiME.classLoaded("k");
        crlf = new byte[]{ 13, 10 };
    }

    /** Returns the number of map tiles at the given zoom level.
     */
    public static final int tileCountAtZoom(final int zoomLevel) {
        // Gives the tile count along one axis: zoom 0 or 1 gives 1, zoom 2 gives 2 << 0 = 2, and
        // zoom 5 gives 2 << 3 = 16, so the count is 2^(zoom-1).
        return (zoomLevel < 2) ? 1 : (2 << (zoomLevel - 2));
    }

    /** Returns the map pixel width at the given zoom level.
     */
    public static final int worldSizeInPixels(final int zoomLevel) {
        // At zoom 3 this is 256 * 4 = 1024 pixels on each side.
        return 256 * tileCountAtZoom(zoomLevel);
    }

    /**
     * Pixel position of longitude 0 on the x axis and latitude 0 on the y axis, which is the
     * centre of the world square.
     */
    private static int halfWorldSize(final int zoomLevel) {
        return worldSizeInPixels(zoomLevel) >> 1;
    }

    public static final double pixelsPerDegree(final int zoomLevel) {
        // At zoom 1 the 256-pixel world gives 256 / 360, about 0.711 pixels per degree.
        return worldSizeInPixels(zoomLevel) * 0.002777777777777778; // 1.0 / 360.0;
    }

    public static final double pixelsPerRadian(final int zoomLevel) {
        // Used for the Mercator y axis, where a radian of projected distance spans worldSize / (2
        // * PI) pixels.
        return worldSizeInPixels(zoomLevel) * 0.15915494309189535; // 1.0 / (2 * Math.PI)
    }

    public static final double toRadians(final double degrees) {
        return degrees * 0.017453292519943295; // Math.PI / 180.0
    }

    /** Returns the absolute value.
     */
    public static final double absValue(final double value) {
        return value >= 0.0 ? value : -value;
    }

    private static int absInt(final int value) {
        return value >= 0 ? value : -value;
    }

    public static final double toLongitude(final int pixel, final int zoomLevel) {
        // At zoom 1, pixel 0 gives (0 - 128) / (256 / 360) = -180 degrees, and pixel 128 gives 0.
        return (pixel - halfWorldSize(zoomLevel)) / pixelsPerDegree(zoomLevel);
    }

    // Inverse Mercator: 2 * (atan(exp(y)) - PI / 4), converted to degrees.
    public static final double toLatitude(final int pixel, final int zoomLevel) {
        // The divisor is negative, so pixels above the centre give positive Mercator values and
        // therefore northern latitudes. 114.59... is 360 / PI, which turns the doubled radian
        // angle into degrees. At the centre pixel the value is exp(0) = 1, the arc tangent is
        // PI/4, and the result is 0.
        return (arctanApprox(exponentialSeries((pixel - halfWorldSize(zoomLevel)) / -pixelsPerRadian(zoomLevel))) - 0.7853981633974483) * 114.59155902616465;
    }

    public static final String aerialTileKey(final int tileXIn, final int tileYIn, final int zoomLevel) {
        // Same per-axis tile count as tileCountAtZoom.
        int size = zoomLevel < 2 ? 1 : (2 << (zoomLevel - 2));
        int tileX = tileXIn;
        int tileY = tileYIn;

        // Wrap tileXIn if outside the 0..size-1 range.
        if (tileX < 0 || (size - 1) < tileX) {
            // Java division truncates toward zero: for size 4, tileX 5 becomes 5 - 4 = 1, and
            // tileX -1 stays -1 before the correction below turns it into 3. tileY is not wrapped.
            tileX -= (tileX / size) * size;
            if (tileX < 0) {
                tileX += size;
            }
        }

        String tileCode = "t";
        // Each pass halves the square and adds one letter for the quadrant holding the tile, so
        // the key gets zoom-1 letters after "t".
        for (int i = 2; i <= zoomLevel; ++i) {
            size >>= 1;
            int halfSize = size;
            if (tileY < halfSize) {
                if (tileX < halfSize) {
                    // top left
                    tileCode += 'q';
                } else {
                    // top right
                    tileCode += 'r';
                    tileX    -= halfSize;
                }
            } else {
                if (tileX < halfSize) {
                    // bottom left
                    tileCode += 't';
                } else {
                    // bottom right
                    tileCode += 's';
                    tileX    -= halfSize;
                }
                // The coordinates are moved into the chosen quadrant, so that the next, smaller
                // halfSize compares against them correctly.
                tileY -= halfSize;
            }
        }
        // Zoom 3, tile (3,1): the first pass with half 2 gives 'r' and tileX 1, the second with
        // half 1 gives 's', so the result is "trs".
        return tileCode;
    }

    public static final String yahooTileUrl(final int tileX, final int tileY, final int zoomLevel, final byte maptypeID) {
        // The tile server counts zoom levels the other way round.
        final int zoomLevelInverted = 18 - zoomLevel;

        // maptypeID 2 selects the first base string, and every other value selects the second.
        final String baseUrl = maptypeID == 2 ? "http://png.maps.yimg.com/png?v=3.1.0" : "http://aerial.maps.yimg.com/tile?v=1.4&t=a";
        // With zoom z, the y value is 2^(z-2) - 1 - tileY, which counts rows upward from the row
        // just above the centre. At zoom 3, tileY 0 gives 1 and tileY 3 gives -2. The z parameter
        // is 19 - zoom.
        String imageUrl = new StringBuffer()
                .append(baseUrl)
                .append("&x=")
                .append(tileX)
                .append("&y=")
                .append((((1 << (17 - zoomLevelInverted)) >> 1) - 1) - tileY)
                .append("&z=")
                .append(zoomLevelInverted + 1)
                .toString();

        return imageUrl;
    }

    public static final String tileQuadKey(final int tileXIn, final int tileYIn, final int zoomLevel) {
        int size = zoomLevel < 2 ? 1 : (2 << (zoomLevel - 2));
        int tileX = tileXIn;
        int tileY = tileYIn;

        // Wrap tileXIn if outside the 0..size-1 range.
        if (tileX < 0 || (size - 1) < tileX) {
            // Same wrap as in aerialTileKey, so x positions beyond either edge fold back onto the
            // world.
            tileX -= (tileX / size) * size;
            if (tileX < 0) {
                tileX += size;
            }
        }

        // For zoom 0 or 1 the loop never runs, so the key stays empty.
        String tileCode = "";
        for (int i = 2; i <= zoomLevel; ++i) {
            size >>= 1;
            int halfSize = size;
            if (tileY < halfSize) {
                if (tileX < halfSize) {
                    tileCode += "0"; // top left (north west)
                } else {
                    tileCode += "1"; // top right (north east)
                    tileX    -= halfSize;
                }
            } else {
                if (tileX < halfSize) {
                    tileCode += "2"; // bottom left (south west)
                } else {
                    tileCode += "3"; // bottom right (south east)
                    tileX    -= halfSize;
                }
                tileY -= halfSize;
            }
        }
        // Zoom 3, tile (3,1) yields "13". This is the same descent as aerialTileKey, with digits
        // in place of letters and no leading "t".
        return tileCode;
    }

    // Natural logarithm via the series 2 * sum(z^k / k), z = (x - 1) / (x + 1), for 0 < x <= 1.
    private static final double naturalLogSeries(double x) {
        // A negated test, so that NaN also returns NaN.
        if (!(x > 0.0)) {
            return Double.NaN;
        }
        double z = 0;
        int n = 0;
        // Doubles x until it exceeds 1, then one halving brings it back into (0.5, 1]. The input
        // equals x * 2^-n. For 0.25, x reaches 2.0 with n 3, then becomes 1.0 with n 2. Callers
        // pass only values in (0, 1).
        while (x > 0.0 && x <= 1.0) {
            x *= 2.0;
            ++n;
        }
        x *= 0.5;
        --n;
        double sum = 0.0;
        // With x in (0.5, 1], |z| stays at most 1/3, so the terms shrink by at least a factor of 9
        // each step.
        z = (x - 1.0) / (x + 1.0);
        double term = z * z;
        // Adds the 25 odd powers z^1/1 through z^49/49.
        for (int k = 1; k < 50; k += 2) {
            sum += z / k;
            z *= term;
        }
        sum *= 2;
        for (int k = 0; k < n; ++k) {
            // Undoes the scaling, since ln(x * 2^-n) = ln(x) - n*ln 2. For 0.25 the result is 0 -
            // 2 * 0.693 = -1.386.
            sum += -0.6931471805599453;
        }
        return sum;
    }

    /**
     * Non-positive input and NaN give NaN. Exactly 1 gives 0 without running the series.
     */
    private static double naturalLog(final double value) {
        if (!(value > 0.0)) {
            return Double.NaN;
        }

        if (value == 1) {
            return 0.0;
        }

        if (value > 1) {
            // Uses ln(v) = -ln(1/v) so that naturalLogSeries always receives a value below 1.
            return -naturalLogSeries(1 / value);
        }

        return naturalLogSeries(value);
    }

    // Exponential function via its Taylor series.
    private static double exponentialSeries(double x) {
        if (x == 0.0) {
            return 1.0;
        }
        double sum = 1.0;
        boolean invertResult = false;
        // A negative argument is evaluated as 1 / exp(|x|), so the series never adds terms of
        // alternating sign.
        if (x < 0.0) {
            x = -x;
            invertResult = true;
        }
        double term = x / 1.0;
        // Adds x^1/1! through x^48/48! to the leading 1, each term built from the previous one.
        for (int i = 2; i < 50; ++i) {
            sum += term;
            term = term * x / i;
        }
        if (invertResult) {
            return 1.0 / sum;
        }
        return sum;
    }

    /**
     * Returns an angle in radians over the full circle. Both arguments 0 give 0 instead of an
     * undefined result.
     */
    public static final double atan2(final double y, final double x) {
      if (x == 0.0 && y == 0.0) {
        return 0.0;
      }
      if (x > 0.0) {
        return arctanApprox(y / x);
      }
      if (x < 0.0) {
        // For x < 0 the angle comes from PI minus the reference angle. For (-1,-1),
        // arctanApprox(1) is PI/4, giving -(PI - PI/4) = -3PI/4. For (1,-1) the result is 3PI/4,
        // and for (0,-1) it is PI.
        return y < 0.0 ? -(Math.PI - arctanApprox(y / x)) : (Math.PI - arctanApprox(-y / x));
      }
      // x is 0 here and y is not, so the result is straight up (PI/2) or straight down (-PI/2).
      return y < 0.0 ? -1.5707963267948966 : 1.5707963267948966;
    }

    // Arc tangent approximation: the argument is folded into [0, 1], reduced below PI/12
    // in steps of PI/6, and then approximated by a rational function.
    private static double arctanApprox(double x) {
      double z, z2, z4, z6;
      int smallRange = 0;
      int complement = 0;
      int invert = 0;
      if (x < 0.0) {
        x = -x;
        invert = 1;
      }
      // Uses atan(x) = PI/2 - atan(1/x), so that later steps only see values up to 1.
      if (x > 1) {
        x = 1.0 / x;
        complement = 1;
      }
      // Each step applies tan(a - PI/6) = (x*sqrt3 - 1) / (x + sqrt3). For x = 1 the first step
      // gives about 0.2679, still above the 0.2618 limit. The second step gives -0.2679, and the
      // final result is about -PI/12 + 2*PI/6 = PI/4.
      while (x > 0.2617993877991494) {
        ++smallRange;
        z = (x * 1.7320508075688772 - 1.0);
        z = z * (1.0 / (x + 1.7320508075688772));
        x = z;
      }
      // Rational approximation x * (0.6031 - 0.0516 x^2 + 0.5591 / (x^2 + 1.4088)). Near 0 the
      // bracket sums to about 1, so the result there is approximately x.
      z = x * x;
      z2 = z + 1.4087812;
      z2 = 0.55913709 / z2;
      z2 = z2 + 0.60310579;
      z4 = z2 - z * 0.05160454;
      z6 = z4 * x;
      while (smallRange > 0) {
          // Adds back PI/6 for each reduction step taken above.
          z6 += 0.5235987755982989;
          --smallRange;
      }
      if (complement > 0) {
          z6 = 1.5707963267948966 - z6;
      }
      if (invert > 0) {
          z6 = -z6;
      }
      return z6;
    }

    public static final int lonToPixelX(final double lon, final int zoomLevel) {
        // The cast truncates toward zero. At zoom 1, longitude 180 gives 128 + 128 = 256, and -180
        // gives 0.
        return (int) (halfWorldSize((zoomLevel)) + lon * pixelsPerDegree(zoomLevel));
    }

    public static final int latToPixelY(final double lat, final int zoomLevel) {
        final double sin_of_latitude = Math.sin(TileMath.toRadians(lat));
        // Mercator y = 0.5 * ln((1+sin)/(1-sin)), scaled by pixels per radian and subtracted from
        // the centre, so north is toward smaller pixel y. Latitude 0 gives the centre row.
        return (int) (halfWorldSize(zoomLevel) - 0.5 * naturalLog((1 + sin_of_latitude) / (1 - sin_of_latitude)) * pixelsPerRadian(zoomLevel));
    }

    public static final int tileXFromPixel(final int pixelX) {
        // For non-negative pixels this is the 256-pixel tile index, so 511 gives tile 1.
        return pixelX / 256;
    }

    public static final int tileYFromPixel(final int pixelY) {
        return pixelY / 256;
    }

    public static final String formatCoordinate(final double degrees, final byte isLat, final byte format) {
        // The cast truncates toward zero, so -12.5 gives -12.
        int wholeDegrees = (int) degrees;
        double decimalDegrees;
        int letter;
        if (isLat == 1.0/*is latitude*/) {
            if (degrees > 0.0) {
                decimalDegrees = (degrees - (wholeDegrees));
                letter = 'N';
            } else {
                // For negative input the fraction is made positive: -12.5 gives -12 - (-12.5) =
                // 0.5. Input 0 takes this branch and gets the S or W letter.
                decimalDegrees = ((wholeDegrees) - degrees);
                letter = 'S';
            }
        } else {
            if (degrees > 0.0) {
                decimalDegrees = (degrees - (wholeDegrees));
                letter = 'E';
            } else {
                decimalDegrees = ((wholeDegrees) - degrees);
                letter = 'W';
            }
        }
        String result = null;
        // For 12.5 as a latitude, minutes = 30 and seconds = (0.5 - 0.5) * 3600 = 0, giving
        // "N12°30'00''".
        if (format == 1.0/*degrees_minutes_seconds*/) {
            int minutes = (int) (decimalDegrees * 60.0);
            int seconds = (int) ((decimalDegrees - (minutes / 60.0)) * 3600.0);
            wholeDegrees = absInt((wholeDegrees));
            result = new StringBuffer()
                    .append((char) letter)
                    .append(padTwoDigits(wholeDegrees))
                    .append('\u00b0')
                    .append(padTwoDigits(minutes))
                    .append('\'')
                    .append(padTwoDigits(seconds))
                    .append("''")
                    .toString();
        } else if (format == 2.0/*degrees_decimal_minutes*/) {
            // Degrees and decimal minutes
            wholeDegrees = absInt((wholeDegrees));
            int minutes = (int) (decimalDegrees * 60.0);
            // The part left after whole minutes is expressed in thousandths of a minute. For 12.5
            // the result is "N12°30.000".
            int decimalMinutes = (int) ((decimalDegrees - (minutes / 60.0)) * 60000.0);
            result = new StringBuffer()
                    .append((char) letter)
                    .append(padTwoDigits(wholeDegrees))
                    .append('\u00b0')
                    .append(padTwoDigits(minutes))
                    .append('.')
                    .append(padThreeDigits(decimalMinutes))
                    .toString();
        }
        // For 12.5 this gives 50000 and "N12.50000°". Any format value other than 1, 2 or 3 leaves
        // the result null.
        if (format == 3.0/*decimal_degrees*/) {
            // Decimal degrees with five decimals
            int decimals = (int) (decimalDegrees * 100000.0);
            wholeDegrees = absInt((wholeDegrees));
            result = new StringBuffer()
                    .append((char) letter)
                    .append(padTwoDigits(wholeDegrees))
                    .append('.')
                    .append(padFiveDigits(decimals))
                    .append('\u00b0')
                    .toString();
        }
        return result;
    }

    public static final String padTwoDigits(final int value) {
        // Values 0 to 9 get one leading zero, and 10 and above are returned unchanged, so 123
        // stays "123".
        if (value < 10) {
            return new StringBuffer()
                    .append('0')
                    .append(String.valueOf(value))
                    .toString();
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Pads values from 0 to 99 to three digits: 7 gives "007" and 45 gives "045".
     */
    private static String padThreeDigits(final int value) {
        if (value < 10) {
            return new StringBuffer()
                    .append("00")
                    .append(String.valueOf(value))
                    .toString();
        } else if (value < 100) {
            return new StringBuffer()
                    .append('0')
                    .append(String.valueOf(value))
                    .toString();
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Pads values from 0 to 999 to four digits: 7 gives "0007".
     */
    public static final String padFourDigits(final int value) {
        if (value < 10) {
            return new StringBuffer()
                    .append("000")
                    .append(String.valueOf(value))
                    .toString();
        } else if (value < 100) {
            return new StringBuffer()
                    .append("00")
                    .append(String.valueOf(value))
                    .toString();
        } else if (value < 1000) {
            return new StringBuffer()
                    .append('0')
                    .append(String.valueOf(value))
                    .toString();
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Pads values from 0 to 9999 to five digits, so fractional digits keep their place value: 500
     * gives "00500".
     */
    private static String padFiveDigits(final int value) {
        if (value < 10) {
            return new StringBuffer()
                    .append("0000")
                    .append(String.valueOf(value))
                    .toString();
        } else if (value < 100) {
            return new StringBuffer()
                    .append("000")
                    .append(String.valueOf(value))
                    .toString();
        } else if (value < 1000) {
            return new StringBuffer()
                    .append("00")
                    .append(String.valueOf(value))
                    .toString();
        } else if (value < 10000) {
            return new StringBuffer()
                    .append('0')
                    .append(String.valueOf(value))
                    .toString();
        } else {
            return String.valueOf(value);
        }
    }

    public static final String formatKilometres(final float metres) {
        // The argument is in metres. For 12345 the result is "12.345".
        int wholeKilometres = (int) (metres / 1000.0F);
        // Fractions of a metre are dropped, and the metres are padded to three digits: 1005 gives
        // "1.005".
        int remainderMetres = (int) (metres - (wholeKilometres * 1000.0F));
        return new StringBuffer()
                .append(String.valueOf(wholeKilometres))
                .append('.')
                .append(padThreeDigits(remainderMetres))
                .toString();
    }

// Parsing utility functions

    /** Decodes the first len bytes of UTF-8 data into a String. */
    public static String decodeUtf8(final byte[] b, final int len) {
        // Only one-, two- and three-byte sequences are recognised. The index is advanced past
        // continuation bytes inside the loop, so len counts bytes, not characters.
        final StringBuffer out = new StringBuffer(150);
        for (int i = 0; i < len; ++i) {
            byte c = b[i];
            // True only for non-negative bytes, which are single-byte ASCII characters.
            if ((c & 0x7f) == c) {
                out.append((char) c);
            } else {
                if (c < -32) {
                    // Lead bytes below 0xE0 start two-byte sequences: 0xC3 0xA9 gives (3 << 6) |
                    // 0x29 = 0xE9.
                    out.append((char) (((c & 0x1f) << 6) | b[++i] & 0x3f));
                } else {
                    // The remaining lead bytes take the low four bits and two continuation bytes,
                    // giving 16 bits.
                    out.append((char) (((c & 0xf) << 12) | ((b[++i] & 0x3f) << 6) | b[++i] & 0x3f));
                }
            }
        }
        return out.toString();
    }

    public static final byte[] toCrlfBytes(final String string) {
        byte[] str = new byte[string.length()]; // convert contents to byte[].
        for (int i = 0; i < string.length(); ++i) {
            // Keeps only the low 8 bits of each char.
            str[i] = (byte) string.charAt(i);
        }

        int lfCount = 0;
        for (int i = 0; i < str.length; ++i) {
            if (str[(i)] == (10)) {
                ++lfCount;
            }
        }

        // Without line feeds the converted array is returned as is.
        if (lfCount == 0) {
            return str;
        }

        byte[] crlfStr = new byte[str.length + lfCount];
        int j = 0;
        for (int i = 0; i < str.length; ++i) {
            if (str[(i)] == (10)) {
                // A carriage return is written before each line feed: "a\nb" becomes a, 13, 10, b.
                crlfStr[j++] = 13;
            }
            crlfStr[j++] = str[(i)];
        }
        return crlfStr;
    }

    // Returns the text following each comma, up to the next comma or the end of the line.
    public static final String[] splitCommaFields(final String line) throws Exception {
        int numberOfFields = 0;
        int offset = 0;

        // The array has 20 slots, or one per field for a longer line. Text before the first comma
        // is never returned, and unused slots stay null. For example, "a,b,c" gives "b", "c",
        // null, ...
        String[] fields = new String[20];

        // The first pass only counts commas. Once indexOf returns -1, continue re-tests the loop
        // condition, which then ends the loop.
        while (offset > -1) {
            offset = line.indexOf(",", offset);
            if (offset < 0) {
                continue;
            }
            offset += (1);
            numberOfFields += (1);
        }
        // More than 500 commas throws instead of allocating a large array.
        if (numberOfFields > 500) {
            throw new Exception("to big:" + numberOfFields);
        }
        if (numberOfFields > fields.length) {
            fields = new String[numberOfFields];
        }
        offset = 0;
        numberOfFields = 0;
        while (offset > -1) {
            offset = line.indexOf(",", offset);
            if (offset < 0) {
                continue;
            }
            // A field runs to the next comma or, for the last field, to the end of the line, so a
            // trailing comma yields "".
            int end = line.indexOf(",", (offset + 1));
            if (end < 0) {
                end = line.length();
            }
            fields[numberOfFields] = line.substring((offset + 1), end); // collect the substr into the fields array.
            numberOfFields += 1;
            // Always true at this point. The step past the current comma makes the next search
            // find the following one.
            if (offset > -1) {
                offset += 1; // Add one
            }
        }
        return fields;
    }

    // Returns the text following each space, up to the next space or the end of the line.
    public static final String[] splitSpaceFields(final String line) throws Exception {
        // Same two-pass scheme as splitCommaFields, splitting on single spaces: 20 slots by
        // default, an exception above 500 separators, and empty strings where two spaces are
        // adjacent.
        int numberOfFields = 0;
        int offset = 0;

        String[] fields = new String[20];

        while (offset > -1) {
            offset = line.indexOf(" ", offset);
            if (offset < 0) {
                continue;
            }
            offset += (1);
            numberOfFields += (1);
        }
        if (numberOfFields > 500) {
            throw new Exception("to big:" + numberOfFields);
        }
        if (numberOfFields > fields.length) {
            fields = new String[numberOfFields];
        }
        offset = 0;
        numberOfFields = 0;
        while (offset > -1) {
            offset = line.indexOf(" ", offset);
            if (offset < 0) {
                continue;
            }
            int end = line.indexOf(" ", (offset + 1));
            if (end < 0) {
                end = line.length();
            }
            fields[numberOfFields] = line.substring((offset + 1), end); // collect the substr into the fields array.
            numberOfFields += 1;
            if (offset > -1) {
                offset += 1; // Add one
            }
        }
        return fields;
    }

    public static void rotateImage(final int[] sourceArray, final int[] dest, final double radians, final int width, final int height, final int x, final int y) {
        // Fixed-point rotation with 14 fractional bits.
        int OP_SHIFT = 14;
        // 1 << 14 = 16384 represents 1.0, so sine and cosine become integers between -16384 and
        // 16384.
        int OP_ONE = 1 << OP_SHIFT;

        // Rotation centre: the image middle shifted by (x, y).
        int w = width / 2 - x;
        int h = height / 2 - y;
        int sinTheta = (int) (Math.sin(radians) * OP_ONE);
        int cosTheta = (int) (Math.cos(radians) * OP_ONE);
        int sox, soy;

        for (int dx = height - 1; dx >= 0; dx--) {
            for (int dy = width - 1; dy >= 0; dy--) {
                int i = dx * width + dy;
                // Destination pixels whose source falls outside the image stay 0. Because each is
                // cleared before its source is read, dest and sourceArray need to be different
                // arrays.
                dest[i] = 0;
                // Inverse mapping: each destination pixel (dy column, dx row) is rotated back into
                // source coordinates. With radians 0, sin is 0 and cos is 16384, so sox = dy and
                // soy = dx, giving a plain copy.
                sox = w + ((cosTheta * (dy - w) + sinTheta * (dx - h)) >> OP_SHIFT);
                soy = h - ((sinTheta * (dy - w) - cosTheta * (dx - h)) >> OP_SHIFT);
                if (sox >= 0 && sox < width && soy >= 0 && soy < height) {
                    int si = soy * width + sox;
                    dest[i] = sourceArray[si];
                }
            }
        }
    }

    public TileMath() {
    }

    public static void staticClinitSuperClone() {
        // Repeats the static initializer's two steps, including resetting crlf to a new CR LF
        // array.
        MultiME.classLoaded("k");
        crlf = new byte[]{ 13, 10 };
    }

    public static void staticSuperCleaningRoutine() {}
}
