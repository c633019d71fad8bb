/*
 * Holds an ordered list of Waypoint objects as a route, waypoint set or track (type 1, 2 or 3) and
 * gives each point its running distance from the first point as it is added. addPoint is the only
 * way points enter, and totalDistance, averageSpeed and drawProfile read the distances it sets. A
 * current index picks one point for navigation: nextPoint and previousPoint wrap around,
 * advanceIfNear moves on near the current position, and bearingTo and distanceTo measure towards
 * that point. draw and drawProfile paint onto a Graphics using the MapCanvas zoom, centre and
 * rotation. save and the stream constructor share one binary layout, exportOzi writes a text track
 * file, and run hands the route to the canvas settings for storage.
 */
package unnamed;

import CyvoRix.MapCanvas;

import app.MapMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class Route implements Runnable {

    static {
        MultiME.classLoaded("aa");
    }

    /**
     * Waypoints in the order added. Each point's distanceFromStart is the cumulative distance in
     * km from element 0.
     */
    private Vector points = new Vector();
    private MapCanvas canvas;
    /**
     * Index of the point returned by currentPoint. It is moved only by nextPoint, previousPoint
     * and advanceIfNear.
     */
    private int currentIndex = 0;
    public int color = 0xFF00FF;
    public String name;
    /**
     * 1, 2 or 3, matching the names in typeName. Type 1 alone auto-advances, and type 3 draws
     * small square markers and has no current point.
     */
    public byte type = 2;
    public byte version = 1;
    public int selectedIndex = -1;
    /**
     * When set, addPoint caps the list at 200 points, and fileTypeName returns its own name
     * whatever the type is.
     */
    public boolean rolling = false;
    /**
     * While set, draw skips the connecting lines and every point except the one at currentIndex.
     */
    public boolean hidden = false;
    public boolean labelsVisible = true;
    public boolean highlighted = false;
    /**
     * Per-column altitude averages filled by drawProfile, then rescaled in place to pixel heights
     * in that same call.
     */
    public float[] profile;
    /**
     * Width the profile array was allocated for. The array is reallocated only when the view width
     * changes.
     */
    public int profileSize = 0;

    /**
     * Reads the last point's cumulative distance in km, so it is only correct while points enter
     * through addPoint.
     */
    public final double totalDistance() {
        if (points.size() < 2) {
            return 0;
        }
        return ((Waypoint) points.lastElement()).distanceFromStart;
    }

    /**
     * Distance divided by the time span from first to last point, times 3600000. For example, 12
     * km over a span of 3600000 gives 12.
     */
    public final double averageSpeed() {
        if (points.size() < 2) {
            return 0;
        }
        Waypoint first = (Waypoint) points.firstElement();
        Waypoint last = (Waypoint) points.lastElement();
        double totalDist = totalDistance();
        return totalDist / (last.time - first.time) * 3600000;
    }

    public final int pointCount() {
        return points.size();
    }

    /** The last point, or null when there is none. */
    public final Waypoint lastPoint() {
        return points.isEmpty() ? null : (Waypoint) points.lastElement();
    }

    /**
     * The rolling flag takes priority over type, so a rolling route of any type reports the same
     * name.
     */
    public final String fileTypeName() {
        if (rolling) {
            return "trac3def";
        }
        return typeName(type);
    }

    public static String typeName(byte type) {
        if (type == 1) {
            return "route3";
        } else if (type == 2) {
            return "wayp3";
        } else if (type == 3) {
            return "trac3";
        }
        // Any type other than 1, 2 or 3 has no name.
        return null;
    }

    public Route(MapCanvas canvas, byte type) {
        this.canvas = canvas;
        this.type = type;
        // A new track gets its name from the creation time, and its labels are off. Other types
        // keep a null name here.
        if (this.type == 3) {
            this.labelsVisible = false;
            this.name = new Date().toString();
        }
    }

    /**
     * Each point's distanceFromStart is set here to the running distance in km from the first
     * point, so totalDistance, averageSpeed and drawProfile depend on points entering only through this
     * method. When a rolling track is full, the oldest point is dropped and the 199 survivors are
     * shifted down, each less the dropped segment, so their distances run from the new first point.
     */
    public final void addPoint(Waypoint p) {
        // A rolling track keeps only its last 200 points
        if (rolling && points.size() == 200) {
            // Element 0 always sits at distance 0, so element 1's distance is the length of the
            // first segment. If the first two points are at 0 and 0.4 km, every survivor loses 0.4
            // and the old element 1 becomes the new start at 0.
            float dropped = ((Waypoint) points.elementAt(1)).distanceFromStart;
            int i = 0;
            while (true) {
                if (i >= 199) {
                    break;
                }
                ((Waypoint) points.elementAt(i + 1)).distanceFromStart -= dropped;
                points.setElementAt(points.elementAt(i + 1), i);
                i++;
            }
            // Drops the duplicate left at index 199 after the shift, so the new point lands at
            // index 199 and the list holds 200 again.
            points.setSize(199);
        }
        float dist;
        if (points.size() == 0) {
            dist = 0;
        } else {
            Waypoint last = (Waypoint) points.lastElement();
            // Cumulative distance is the previous point's total plus this one segment, so each add
            // costs one distance calculation.
            dist = (float) (last.distanceFromStart + segmentLength(last, p));
        }
        p.distanceFromStart = dist;
        points.addElement(p);
    }

    public final void addWaypoint(Waypoint2 waypoint) {
        // Waypoint2 points enter with altitude 0 and keep their label, going through addPoint so
        // their distances are set.
        addPoint(new Waypoint(waypoint.latitude, waypoint.longitude, 0, waypoint.label));
    }

    public final Waypoint currentPoint() {
        // Returns null for an empty list or a track, so navigation and highlighting never apply to
        // type 3.
        if (points.size() > 0 && type != 3) {
            return (Waypoint) points.elementAt(currentIndex);
        }
        return null;
    }

    public final boolean isEmpty() {
        return points.size() == 0;
    }

    public final void toggleHidden() {
        hidden = !hidden;
    }

    public final void toggleLabels() {
        labelsVisible = !labelsVisible;
    }

    /**
     * Wraps forward. With 3 points, index 2 goes back to 0.
     */
    public final void nextPoint() {
        if (currentIndex < points.size() - 1) {
            currentIndex++;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Wraps backward. From index 0 it jumps to the last point.
     */
    public final void previousPoint() {
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = points.size() - 1;
        }
    }

    /**
     * Reads the live position from Position's static fields. When it advances, it also plays the
     * next-waypoint sound through MapMidlet.
     */
    public final void advanceIfNear() {
        if (type != 1) {
            return;
        }
        int meters = (int) (distanceToCurrent(Position.latitude, Position.longitude) * 1000.0d);
        // Only routes (type 1) auto-advance. The distance is converted to metres before it is
        // compared with Config.proximityMeters.
        if (meters <= Config.proximityMeters) {
            nextPoint();
            MapMidlet.playNextWptSound();
        }
    }

    /**
     * Projects both positions to pixel coordinates at the current canvas zoom and takes the angle
     * of the pixel difference from TileMath.atan2. Subtracting it from PI gives the heading in
     * radians.
     */
    public final double bearingTo(double lat, double lon) {
        Waypoint p = currentPoint();
        int sx = TileMath.lonToPixelX(lon, this.canvas.zoom);
        int sy = TileMath.latToPixelY(lat, this.canvas.zoom);
        return Math.PI - TileMath.atan2(TileMath.lonToPixelX(p.longitude, this.canvas.zoom) - sx,
                                        TileMath.latToPixelY(p.latitude, this.canvas.zoom) - sy);
    }

    /**
     * Truncates rather than rounds, with fewer decimals as the distance grows. 0.12345 gives
     * 0.123, 3.4567 gives 3.45 and 12.37 gives 12.3.
     */
    public final double distanceTo(double lat, double lon) {
        double dist = distanceToCurrent(lat, lon);
        double value;
        double divisor;
        if (dist < 1.0d) {
            value = (int) (dist * 1000.0d);
            divisor = 1000.0d;
        } else if (dist < 5.0d) {
            value = (int) (100.0d * dist);
            divisor = 100.0d;
        } else {
            value = (int) (10.0d * dist);
            divisor = 10.0d;
        }
        return value / divisor;
    }

    // Flat-earth approximation; the result is in kilometres
    private double distanceToCurrent(double lat, double lon) {
        Waypoint p = currentPoint();
        // The east-west offset is scaled by the cosine of the mean latitude, so a degree of
        // longitude counts for less away from the equator.
        double dx = (((TileMath.toRadians(TileMath.absValue(p.longitude - lon)) * 40000.0d) * 0.15915494309189535d)
                * Math.cos(TileMath.toRadians(TileMath.absValue((p.latitude + lat) / 2.0d))));
        double dy = (TileMath.toRadians(TileMath.absValue(p.latitude - lat)) * 40000.0d) * 0.15915494309189535d;
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Same formula as distanceToCurrent, applied to two stored points. addPoint uses it to build
     * cumulative distances.
     */
    private static double segmentLength(Waypoint from, Waypoint to) {
        double dx = (((TileMath.toRadians(TileMath.absValue(from.longitude - to.longitude)) * 40000.0d) * 0.15915494309189535d)
                * Math.cos(TileMath.toRadians(TileMath.absValue((from.latitude + to.latitude) / 2.0d))));
        double dy = (TileMath.toRadians(TileMath.absValue(from.latitude - to.latitude)) * 40000.0d) * 0.15915494309189535d;
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * The same km distance for any two coordinate pairs, without needing a Route instance.
     */
    public static final double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double dx = (((TileMath.toRadians(TileMath.absValue(lon1 - lon2)) * 40000.0d) * 0.15915494309189535d)
                * Math.cos(TileMath.toRadians(TileMath.absValue((lat1 + lat2) / 2.0d))));
        double dy = (TileMath.toRadians(TileMath.absValue(lat1 - lat2)) * 40000.0d) * 0.15915494309189535d;
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    public final void draw(Graphics g, int x, int y) {
        int labelHalf;
        Waypoint viewPoint = currentPoint();
        int fontHeight = g.getFont().getHeight();
        int startIdx = 0;
        // In track-points mode 1, a track draws only its newest 100 points.
        if (Config.trackPointsMode == 1 && type == 3) {
            startIdx = points.size() > 100 ? points.size() - 100 : 0;
        }
        // Offsets that turn map-pixel coordinates at the current zoom into coordinates relative to
        // the draw origin x, y and the canvas centre.
        int drawX = x - this.canvas.centerPixelX;
        int drawY = y - this.canvas.centerPixelY;
        if ((type == 1 || type == 3) && !hidden) {
            int i = points.size() - 1;
            // Walks back from the last point and joins each point to the one before it. The
            // segment is drawn only when its later endpoint is in view.
            while (i > startIdx) {
                Waypoint a = (Waypoint) points.elementAt(i);
                int ax = TileMath.lonToPixelX(a.longitude, this.canvas.zoom) + drawX;
                int ay = TileMath.latToPixelY(a.latitude, this.canvas.zoom) + drawY;
                if (this.canvas.rotatingMap) {
                    // The unrotated x is kept because toScreenY needs the original pair after ax
                    // has already been replaced.
                    int mapX = ax;
                    ax = this.canvas.toScreenX(mapX, ay);
                    ay = this.canvas.toScreenY(mapX, ay);
                }
                if (MapCanvas.isInView(ax, ay)) {
                    Waypoint b = (Waypoint) points.elementAt(i - 1);
                    int bx = TileMath.lonToPixelX(b.longitude, this.canvas.zoom) + drawX;
                    int by = TileMath.latToPixelY(b.latitude, this.canvas.zoom) + drawY;
                    if (this.canvas.rotatingMap) {
                        int mapX = bx;
                        bx = this.canvas.toScreenX(mapX, by);
                        by = this.canvas.toScreenY(mapX, by);
                    }
                    // A black copy offset by one pixel is drawn first as a shadow, then three
                    // strokes in the route colour make a line about three pixels thick.
                    g.setColor(0);
                    g.drawLine(ax + 1, ay + 1, bx + 1, by + 1);
                    g.drawLine(ax + 1, ay, bx + 1, by);
                    g.setColor(this.color);
                    g.drawLine(ax, ay, bx, by);
                    g.drawLine(ax - 1, ay, bx - 1, by);
                    g.drawLine(ax, ay - 1, bx, by - 1);
                }
                i--;
            }
        }
        // Points are painted from last to first, so earlier points end up on top. The current
        // point is skipped here and drawn last so that it overlaps everything.
        for (int i = points.size() - 1; i >= startIdx; i--) {
            if (!hidden || i == this.currentIndex) {
                Waypoint a = (Waypoint) points.elementAt(i);
                if (a.visible) {
                    int ax = TileMath.lonToPixelX(a.longitude, this.canvas.zoom) + drawX;
                    int ay = TileMath.latToPixelY(a.latitude, this.canvas.zoom) + drawY;
                    if (this.canvas.rotatingMap) {
                        int mapX = ax;
                        ax = this.canvas.toScreenX(mapX, ay);
                        ay = this.canvas.toScreenY(mapX, ay);
                    }
                    if (MapCanvas.isInView(ax, ay) && a != viewPoint) {
                        if (this.labelsVisible && a.name != null) {
                            int halfWidth = (g.getFont().stringWidth(a.name) / 2) + 1;
                            g.setColor(a.labelColor);
                            g.fillRect((ax - halfWidth) - 1, ((ay - fontHeight) - 1) - 10, (halfWidth * 2) + 2, fontHeight + 2);
                            g.setColor(a.color);
                            g.drawLine(ax, ay, ax, ay - 9);
                            // The label sits above its 9-pixel stem.
                            g.drawString(a.name, ax, ay - 10, Graphics.HCENTER | Graphics.BOTTOM);
                            g.drawRect((ax - halfWidth) - 1, ((ay - fontHeight) - 1) - 10, (halfWidth * 2) + 2, fontHeight + 2);
                        }
                        // Tracks and highlighted routes show two nested squares instead of the
                        // point's icon. Highlighted ones get larger squares.
                        if (type == 3 || highlighted) {
                            if (!highlighted) {
                                g.setColor(7405408);
                                g.drawRect(ax - 1, ay - 1, 3, 3);
                                g.setColor(3158176);
                                g.drawRect(ax - 2, ay - 2, 5, 5);
                            } else {
                                g.setColor(7405408);
                                g.drawRect(ax - 3, ay - 3, 7, 7);
                                g.setColor(3158176);
                                g.drawRect(ax - 4, ay - 4, 9, 9);
                            }
                        } else {
                            g.drawImage(a.getIcon(), ax, ay, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
        }
        // The current point gets either a white double frame around its label box or, without a
        // label, a 16-pixel frame around its icon.
        if (viewPoint != null && viewPoint.visible && type != 3) {
            int ax = (TileMath.lonToPixelX(viewPoint.longitude, this.canvas.zoom) - this.canvas.centerPixelX) + x;
            int ay = (TileMath.latToPixelY(viewPoint.latitude, this.canvas.zoom) - this.canvas.centerPixelY) + y;
            if (this.canvas.rotatingMap) {
                int mapX = ax;
                ax = this.canvas.toScreenX(mapX, ay);
                ay = this.canvas.toScreenY(mapX, ay);
            }
            g.setColor(0);
            // labelHalf stays 0 without a label; such a point gets the frame around its icon below.
            if (!this.labelsVisible || viewPoint.name == null) {
                labelHalf = 0;
            } else {
                labelHalf = (g.getFont().stringWidth(viewPoint.name) / 2) + 1;
                g.setColor(viewPoint.labelColor);
                g.fillRect((ax - labelHalf) - 1, ((ay - fontHeight) - 1) - 10, (labelHalf * 2) + 2, fontHeight + 2);
                g.setColor(viewPoint.color);
                g.drawLine(ax, ay, ax, ay - 9);
                g.drawString(viewPoint.name, ax, ay - 10, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawRect((ax - labelHalf) - 1, ((ay - fontHeight) - 1) - 10, (labelHalf * 2) + 2, fontHeight + 2);
            }
            g.drawImage(viewPoint.getIcon(), ax, ay, Graphics.HCENTER | Graphics.VCENTER);
            if (this.labelsVisible && viewPoint.name != null) {
                g.setColor(0);
                // This frame is the black one offset by a pixel as a shadow, before the two white
                // frames. The return skips the icon frame below.
                g.drawRect(((ax - labelHalf) - 3) + 1, (((ay - fontHeight) - 3) - 10) + 1, (labelHalf * 2) + 6, fontHeight + 6);
                g.setColor(16777215);
                g.drawRect((ax - labelHalf) - 2, ((ay - fontHeight) - 2) - 10, (labelHalf * 2) + 4, fontHeight + 4);
                g.drawRect((ax - labelHalf) - 3, ((ay - fontHeight) - 3) - 10, (labelHalf * 2) + 6, fontHeight + 6);
                return;
            }
            g.setColor(0);
            g.drawRect(ax - 8, ay - 8, 16, 16);
            g.setColor(16777215);
            g.drawRect(ax - 8, ay - 8, 16, 16);
            g.drawRect(ax - 9, ay - 9, 18, 18);
        }
    }

    public final void drawProfile(Graphics g) {
        int fontHeight = g.getFont().getHeight();
        if (points.size() == 0) {
            return;
        }
        // One column per pixel of view width, so the array is rebuilt only after the width
        // changes.
        if (this.profileSize != MapCanvas.viewWidth - MapCanvas.viewLeft) {
            this.profileSize = MapCanvas.viewWidth - MapCanvas.viewLeft;
            this.profile = new float[this.profileSize];
        }
        float totalDist = ((Waypoint) points.lastElement()).distanceFromStart;
        // Each column covers an equal share of the total distance. With 10 km over 200 columns,
        // each column spans 0.05 km.
        float segDist = totalDist / this.profileSize;
        float currentDist = 0.0f;
        int size = points.size();
        int idx = 0;
        // Each profile column takes the points up to its share of the total distance
        for (int i = 0; i < this.profileSize; i++) {
            currentDist += segDist;
            int pointCount = 0;
            float altitudeSum = 0.0f;
            for (int j = idx; j < size; j++) {
                Waypoint waypoint = (Waypoint) points.elementAt(j);
                // The last column takes every point still unconsumed, so points left over from
                // float rounding of currentDist are not lost.
                if (i != this.profileSize - 1 && waypoint.distanceFromStart > currentDist) {
                    break;
                }
                idx++;
                pointCount++;
                // Running mean. After altitudes 100 and 200, the value is 100*1/2 + 200/2 = 150,
                // computed without keeping a sum.
                altitudeSum = (float) ((altitudeSum * (pointCount - 1) / pointCount) + (waypoint.altitude / pointCount));
            }
            this.profile[i] = altitudeSum;
        }
        // Columns left at 0, which had no points, count as empty. They are excluded from the
        // minimum, the maximum and the rescaling.
        float maxAltitude = -1000000.0f;
        float minAltitude = 1000000.0f;
        for (int i = this.profile.length - 1; i >= 0; i--) {
            if (this.profile[i] != 0.0f) {
                if (this.profile[i] > maxAltitude) {
                    maxAltitude = this.profile[i];
                }
                if (this.profile[i] < minAltitude) {
                    minAltitude = this.profile[i];
                }
            }
        }
        float scaleFactor = ((MapCanvas.viewHeight - MapCanvas.viewTop) - (fontHeight * 4)) - 7.0f;
        for (int i = this.profile.length - 1; i >= 0; i--) {
            if (this.profile[i] != 0.0f) {
                // Maps the minimum to 0 and the maximum to scaleFactor pixels. With min 100, max
                // 300 and scaleFactor 200, an altitude of 200 becomes 100.
                this.profile[i] = (float) (((double) (scaleFactor * (this.profile[i] - minAltitude))) / (maxAltitude - minAltitude));
            }
        }
        g.setColor(16777215);
        int prevY = (int) this.profile[0];
        int prevX = 0;
        // Each column gets a vertical bar up from the baseline two font lines above the bottom.
        // Non-empty columns are also joined to the previous non-empty one, so gaps are bridged.
        for (int i = 0; i < this.profile.length - 1; i++) {
            if (this.profile[i] != 0.0f) {
                g.drawLine(prevX, ((MapCanvas.viewHeight - fontHeight) - fontHeight) - prevY, i, ((MapCanvas.viewHeight - fontHeight) - fontHeight) - ((int) this.profile[i]));
                prevX = i;
                prevY = (int) this.profile[i];
            }
            g.drawLine(i, (MapCanvas.viewHeight - fontHeight) - fontHeight, i, ((MapCanvas.viewHeight - fontHeight) - fontHeight) - ((int) this.profile[i]));
        }
        g.drawLine(MapCanvas.viewLeft, (MapCanvas.viewHeight - fontHeight) - fontHeight, MapCanvas.viewWidth, (MapCanvas.viewHeight - fontHeight) - fontHeight);
        // The maximum and minimum altitude go at the bottom left, the last point's altitude at the
        // bottom right, and the distance truncated to one decimal at the top centre (12.37 shows
        // 12.3).
        g.drawString(Localizer.getString("maxal") + ": " + String.valueOf((int) maxAltitude), MapCanvas.viewLeft, MapCanvas.viewHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(Localizer.getString("minal") + ": " + String.valueOf((int) minAltitude), MapCanvas.viewLeft, MapCanvas.viewHeight - fontHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(String.valueOf((int) ((Waypoint) points.elementAt(points.size() - 1)).altitude), MapCanvas.viewWidth, MapCanvas.viewHeight, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString(String.valueOf((float) ((int) (totalDist * 10.0) / 10.0)) + " " + Localizer.getString("km"), MapCanvas.screenCenterX, MapCanvas.viewTop + fontHeight, Graphics.HCENTER | Graphics.TOP);
        // A double-headed arrow across the full view width marks the span that the distance label
        // describes.
        g.drawLine(MapCanvas.viewLeft, MapCanvas.viewTop + fontHeight + fontHeight, MapCanvas.viewWidth, MapCanvas.viewTop + fontHeight + fontHeight);
        g.drawLine(MapCanvas.viewLeft, MapCanvas.viewTop + fontHeight + fontHeight, MapCanvas.viewLeft + 5, (MapCanvas.viewTop + fontHeight + fontHeight) - 3);
        g.drawLine(MapCanvas.viewLeft, MapCanvas.viewTop + fontHeight + fontHeight, MapCanvas.viewLeft + 5, MapCanvas.viewTop + fontHeight + fontHeight + 3);
        g.drawLine(MapCanvas.viewWidth, MapCanvas.viewTop + fontHeight + fontHeight, MapCanvas.viewWidth - 5, (MapCanvas.viewTop + fontHeight + fontHeight) - 3);
        g.drawLine(MapCanvas.viewWidth, MapCanvas.viewTop + fontHeight + fontHeight, MapCanvas.viewWidth - 5, MapCanvas.viewTop + fontHeight + fontHeight + 3);
    }

    /**
     * The field order here must match the stream constructor: name, colour, type, version, point
     * count, then each point.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeInt(color);
        out.writeByte(type);
        out.writeByte(version);
        out.writeInt(points.size());
        for (int i = 0; i < points.size(); i++) {
            ((Waypoint) points.elementAt(i)).writeTo(out);
        }
    }

    public Route(MapCanvas canvas, DataInputStream in) throws IOException {
        this.canvas = canvas;
        name = in.readUTF();
        color = in.readInt();
        type = in.readByte();
        // As in the other constructor, tracks start with their labels hidden.
        if (type == 3) {
            labelsVisible = false;
        }
        version = in.readByte();
        int pointCount = in.readInt();
        for (int i = 0; i < pointCount; i++) {
            // Points go through addPoint, so the distances are recomputed on load. The rolling
            // flag is still false here, so no point is dropped.
            addPoint(new Waypoint(in));
        }
    }

    public final void exportOzi(DataOutputStream out) throws IOException {
        // Each text line is followed by TileMath.crlf. The fixed header lines come before the
        // track's own header line and the point count.
        out.write(TileMath.toCrlfBytes("OziExplorer Track Point File Version 2.1"));
        out.write(TileMath.crlf);
        out.write(TileMath.toCrlfBytes("WGS 84"));
        out.write(TileMath.crlf);
        out.write(TileMath.toCrlfBytes("Altitude is in Feet"));
        out.write(TileMath.crlf);
        out.write(TileMath.toCrlfBytes("Reserved 3"));
        out.write(TileMath.crlf);
        // Commas would break the comma-separated header line
        String safeName = name.replace(',', 'C');
        out.write(TileMath.toCrlfBytes("0,2,255," + safeName + ",0,0,2,8421376"));
        out.write(TileMath.crlf);
        out.write(TileMath.toCrlfBytes(String.valueOf(points.size())));
        out.write(TileMath.crlf);
        for (int i = 0; i < points.size(); i++) {
            ((Waypoint) points.elementAt(i)).writeTrackLine(out);
        }
    }

    /**
     * The result is always type 1, with labels off and highlighted so that draw uses square
     * markers. Only latitude, longitude, altitude and time are copied.
     */
    public final Route reversed() {
        // The points are copied, since addPoint rewrites their distanceFromStart to distances along
        // the reversed order, and this route's totalDistance reads its own.
        Route backwards = new Route(this.canvas, (byte) 1);
        for (int i = points.size() - 1; i >= 0; i--) {
            Waypoint p = (Waypoint) points.elementAt(i);
            backwards.addPoint(new Waypoint(p.latitude, p.longitude, p.altitude, p.time));
        }
        backwards.labelsVisible = false;
        backwards.highlighted = true;
        backwards.color = 16752640;
        return backwards;
    }

    /**
     * Implementing Runnable lets the route be passed to a Thread. run only forwards this route to
     * the canvas settings' saveMapEntry.
     */
    public final void run() {
        canvas.settings.saveMapEntry(this);
    }

/**
 * Makes the same MultiME.classLoaded call as the static initializer.
 */
public static void staticClinitSuperClone(){
MultiME.classLoaded("aa");}
public static void staticSuperCleaningRoutine() {

}

}
