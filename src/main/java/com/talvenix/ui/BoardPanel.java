/*
 * Draws a game board from a Game onto a Swing panel, scaled to fit, and turns mouse input into ids
 * of board elements the caller has marked as legal. setGame and each resize fit the board into the
 * panel, producing a scale and offset that toScreen and toBoard share. paintComponent draws layers
 * in a fixed order: hexes, ports, roads, buildings, then highlights for the current mode.
 * setSelection supplies a mode and a list of legal ids; these drive both the highlight layer and
 * hitTest. Mouse moves update the hovered id and repaint only when it changes, and clicks pass the
 * nearest legal id to one listener method chosen by the mode.
 */
package com.talvenix.ui;

import com.talvenix.game.Game;
import com.talvenix.model.Board;
import com.talvenix.model.BuildingType;
import com.talvenix.model.Edge;
import com.talvenix.model.Hex;
import com.talvenix.model.Player;
import com.talvenix.model.Port;
import com.talvenix.model.PortType;
import com.talvenix.model.Resource;
import com.talvenix.model.TerrainType;
import com.talvenix.model.Vertex;
import com.talvenix.ui.theme.Theme;
import com.talvenix.ui.theme.ThemeManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;

/**
 * Renders the Catan board: hexes, number tokens, probability dots, ports, roads, and buildings.
 * Handles hit-testing for hover and click, and draws highlights for the currently legal choices.
 */
public class BoardPanel extends JPanel {

    /**
     * Receives only ids taken from the current legal list; each click produces at most one call,
     * and the selection mode picks which method is called.
     */
    public interface Listener {
        void onVertexClicked(int vertexId);
        void onEdgeClicked(int edgeId);
        void onHexClicked(int hexId);
    }

    /**
     * Chooses which id space hitTest searches and which highlight layer is drawn; NONE turns off
     * hovering, clicking and highlights.
     */
    public enum SelectionMode { NONE, VERTEX, EDGE, HEX }

    private Game game;
    private Listener listener;

    private SelectionMode mode = SelectionMode.NONE;
    /**
     * Ids are read as vertex, edge or hex ids depending on mode; only these can be hovered or
     * clicked.
     */
    private List<Integer> legalIds = Collections.emptyList();
    /**
     * Stays null whenever the pointer is not within reach of any legal element.
     */
    private Integer hoveredId = null;

    /**
     * Board units map to pixels as screen = board * scale + offset, the same for both axes, so
     * shapes are not stretched.
     */
    private double scale = 1.0;
    private double offsetX = 0, offsetY = 0;

    /**
     * Used twice in board units: as the base for the fitting margin and as the pick radius around
     * hex centers.
     */
    private static final double HEX_SIZE_APPROX = 62.0;

    public BoardPanel() {
        setOpaque(true);

        MouseAdapter ma = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                handleClick(e.getPoint());
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                // Objects.equals compares the boxed ids by value and handles null, so moving
                // within the same element or across empty water causes no repaint.
                Integer old = hoveredId;
                hoveredId = hitTest(e.getPoint());
                if (!Objects.equals(old, hoveredId)) repaint();
            }
        });
        // Without this the board would stay fitted to the previous panel size.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { computeTransform(); }
        });
    }

    public void setGame(Game game) { this.game = game; computeTransform(); repaint(); }
    /**
     * The list is stored as passed, and hoveredId is kept as it is until the next mouse move.
     */
    public void setSelection(SelectionMode mode, List<Integer> legalIds) {
        this.mode = mode; this.legalIds = legalIds; repaint();
    }
    public void clearSelection() { mode = SelectionMode.NONE; legalIds = Collections.emptyList(); repaint(); }
    public void setBoardListener(Listener l) { this.listener = l; }
    public void refresh() { repaint(); }

    /**
     * Takes the bounding box of hex centers, pads it by 2.4 * 62 = 148.8 units per side, and uses
     * the smaller axis ratio so the whole box fits. Example: centers spanning -200..200 by
     * -180..180 give a 697.6 by 657.6 box; in an 800x600 panel the ratios are 1.147 and 0.912, so
     * scale is 0.912, and the box center (0,0) lands at offset (400,300).
     */
    private void computeTransform() {
        if (game == null) return;
        Board b = game.getBoard();
        // Bounds of board in board units
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Hex h : b.getHexes()) {
            Point2D.Double c = h.getCenter();
            minX = Math.min(minX, c.x); maxX = Math.max(maxX, c.x);
            minY = Math.min(minY, c.y); maxY = Math.max(maxY, c.y);
        }
        // Expand beyond the hex centers so vertices and ports stay visible.
        double margin = HEX_SIZE_APPROX * 2.4;
        minX -= margin; maxX += margin; minY -= margin; maxY += margin;
        double boardW = maxX - minX;
        double boardH = maxY - minY;
        // Clamping to 1 keeps scale above zero before layout gives the panel a size, so toBoard
        // never divides by zero.
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        scale = Math.min(w / boardW, h / boardH);
        offsetX = w / 2.0 - (minX + boardW / 2.0) * scale;
        offsetY = h / 2.0 - (minY + boardH / 2.0) * scale;
    }

    private Point2D.Double toScreen(Point2D.Double b) {
        return new Point2D.Double(b.x * scale + offsetX, b.y * scale + offsetY);
    }

    /**
     * Exact inverse of toScreen, used to test mouse points in board units.
     */
    private Point2D.Double toBoard(Point s) {
        return new Point2D.Double((s.x - offsetX) / scale, (s.y - offsetY) / scale);
    }

    // ========== Interaction ==========

    private void handleClick(Point p) {
        // Clicks do nothing without a game, a selection mode or a listener.
        if (game == null || mode == SelectionMode.NONE || listener == null) return;
        Integer id = hitTest(p);
        if (id == null) return;
        switch (mode) {
            case VERTEX -> listener.onVertexClicked(id);
            case EDGE   -> listener.onEdgeClicked(id);
            case HEX    -> listener.onHexClicked(id);
        }
    }

    /**
     * Returns the legal id nearest to the point within a limit, or null. Vertex and edge limits
     * are 20 pixels converted to board units, so at scale 0.5 they reach 40 units. The hex limit
     * is a fixed 62 board units from the center regardless of zoom. The strict < keeps the earlier
     * id on equal distances.
     */
    private Integer hitTest(Point screen) {
        if (game == null || mode == SelectionMode.NONE) return null;
        Board board = game.getBoard();
        Point2D.Double bp = toBoard(screen);

        double thresholdPx = 20;
        double thresholdBoard = thresholdPx / scale;

        if (mode == SelectionMode.VERTEX) {
            // -1 marks that nothing is in range yet; starting bestDist at the limit makes the
            // limit act as the cutoff.
            int best = -1; double bestDist = thresholdBoard;
            for (int vid : legalIds) {
                Point2D.Double vp = board.getVertex(vid).getPosition();
                double d = vp.distance(bp);
                if (d < bestDist) { bestDist = d; best = vid; }
            }
            return best >= 0 ? best : null;
        }
        if (mode == SelectionMode.EDGE) {
            int best = -1; double bestDist = thresholdBoard;
            for (int eid : legalIds) {
                Edge e = board.getEdge(eid);
                Point2D.Double p1 = board.getVertex(e.getVertex1Id()).getPosition();
                Point2D.Double p2 = board.getVertex(e.getVertex2Id()).getPosition();
                double d = distanceToSegment(bp, p1, p2);
                if (d < bestDist) { bestDist = d; best = eid; }
            }
            return best >= 0 ? best : null;
        }
        if (mode == SelectionMode.HEX) {
            int best = -1; double bestDist = HEX_SIZE_APPROX;
            for (int hid : legalIds) {
                Point2D.Double c = board.getHex(hid).getCenter();
                double d = c.distance(bp);
                if (d < bestDist) { bestDist = d; best = hid; }
            }
            return best >= 0 ? best : null;
        }
        return null;
    }

    /**
     * Projects p onto line ab and clamps the parameter to [0,1], so points beyond an end are
     * measured to that endpoint. Example: a=(0,0), b=(10,0), p=(15,3) gives t=1.5, clamped to 1,
     * so the distance to (10,0) is about 5.83. The len2 check avoids dividing by zero when both
     * ends coincide.
     */
    private static double distanceToSegment(Point2D.Double p, Point2D.Double a, Point2D.Double b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        if (len2 == 0) return p.distance(a);
        double t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        double px = a.x + t * dx, py = a.y + t * dy;
        return p.distance(px, py);
    }

    // ========== Painting ==========

    @Override
    protected void paintComponent(Graphics g) {
        Theme t = ThemeManager.get();
        // Works on a copy so the stroke, font and hint changes below do not reach the shared
        // Graphics; the copy is disposed on both exit paths.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // water background
        g2.setColor(t.boardWater);
        g2.fillRect(0, 0, getWidth(), getHeight());
        if (game == null) { g2.dispose(); return; }
        // Recomputes when the transform still holds its initial values, so the first paint has a
        // fitted board.
        if (scale == 1.0 && offsetX == 0 && offsetY == 0) computeTransform();

        Board board = game.getBoard();

        // 1. Hex fills
        for (Hex hex : board.getHexes()) {
            drawHex(g2, t, board, hex);
        }
        // 2. Port links and labels
        for (Port port : board.getPorts()) {
            drawPort(g2, t, board, port);
        }
        // 3. Edges (roads)
        for (Edge e : board.getEdges().values()) drawRoad(g2, t, board, e);
        // 4. Vertices (buildings)
        for (Vertex v : board.getVertices().values()) drawBuilding(g2, t, v);

        // 5. Highlights for legal selections
        if (mode == SelectionMode.HEX) drawHexHighlights(g2, t, board);
        // Highlights come last so they sit over roads and buildings; only one of these three
        // branches runs for a given mode.
        if (mode == SelectionMode.EDGE) drawEdgeHighlights(g2, t, board);
        if (mode == SelectionMode.VERTEX) drawVertexHighlights(g2, t, board);

        g2.dispose();
    }

    /**
     * Joins the hex's vertices in the order getVertexIds returns them, so that order determines
     * the outline.
     */
    private Path2D.Double hexPolygon(Board board, Hex hex) {
        Path2D.Double p = new Path2D.Double();
        List<Integer> vids = hex.getVertexIds();
        for (int i = 0; i < vids.size(); i++) {
            Point2D.Double sp = toScreen(board.getVertex(vids.get(i)).getPosition());
            if (i == 0) p.moveTo(sp.x, sp.y); else p.lineTo(sp.x, sp.y);
        }
        p.closePath();
        return p;
    }

    private void drawHex(Graphics2D g2, Theme t, Board board, Hex hex) {
        Path2D.Double poly = hexPolygon(board, hex);
        Color base = hex.getTerrain().getBaseColor();
        // In dark themes the terrain moves 18% toward black; a red channel of 200 becomes 164.
        if (t.dark) base = mix(base, Color.BLACK, 0.18);
        g2.setColor(base);
        g2.fill(poly);

        g2.setColor(t.dark ? new Color(0, 0, 0, 110) : new Color(0, 0, 0, 60));
        g2.setStroke(new BasicStroke(2f));
        g2.draw(poly);

        // Number token + probability dots for terrains that produce
        Point2D.Double center = toScreen(hex.getCenter());
        // A token value of zero or less draws no token disc, number or dots.
        if (hex.getNumberToken() > 0) {
            double r = 18;
            Ellipse2D.Double circle = new Ellipse2D.Double(center.x - r, center.y - r, r * 2, r * 2);
            g2.setColor(t.dark ? new Color(0x2E333B) : new Color(0xFBF7EC));
            g2.fill(circle);
            g2.setColor(hex.isRedNumber() ? t.danger : t.textPrimary);
            g2.setFont(t.fontBold.deriveFont(16f));
            // Offsets of -3 and +10 stack the number above the dots inside the 18-pixel disc.
            drawCentered(g2, String.valueOf(hex.getNumberToken()), center.x, center.y - 3);

            g2.setFont(t.fontRegular.deriveFont(8f));
            int dots = hex.getProbabilityDots();
            String dotStr = repeat("•", dots);
            g2.setColor(hex.isRedNumber() ? t.danger : t.textSecondary);
            drawCentered(g2, dotStr, center.x, center.y + 10);
        }

        // Robber
        if (hex.isHasRobber()) {
            double r = 13;
            g2.setColor(new Color(0, 0, 0, 90));
            // The shadow is a half-height ellipse shifted right and down, under the robber disc,
            // which is raised 4 pixels.
            g2.fill(new Ellipse2D.Double(center.x - r + 3, center.y - r + 8, r * 2, r * 2 * 0.5));
            g2.setColor(new Color(0x2B2B2E));
            g2.fill(new Ellipse2D.Double(center.x - r, center.y - r - 4, r * 2, r * 2));
            g2.setColor(Color.WHITE);
            g2.setStroke(new BasicStroke(1.5f));
            g2.draw(new Ellipse2D.Double(center.x - r, center.y - r - 4, r * 2, r * 2));
        }
    }

    /**
     * Returns an empty string when n is zero or negative.
     */
    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    private void drawCentered(Graphics2D g2, String text, double cx, double cy) {
        FontMetrics fm = g2.getFontMetrics();
        int w = fm.stringWidth(text);
        int h = fm.getAscent();
        // Centers horizontally by string width; the baseline moves down by half the ascent, less
        // half the descent, so the glyphs sit roughly on cy.
        g2.drawString(text, (float) (cx - w / 2.0), (float) (cy + h / 2.0 - fm.getDescent() / 2.0));
    }

    private void drawPort(Graphics2D g2, Theme t, Board board, Port port) {
        Point2D.Double p1 = board.getVertex(port.getVertex1Id()).getPosition();
        Point2D.Double p2 = board.getVertex(port.getVertex2Id()).getPosition();
        // Offset away from board center so the label floats outside coastal edge
        double midX = (p1.x + p2.x) / 2.0;
        double midY = (p1.y + p2.y) / 2.0;
        // The label is pushed 46 board units along the ray from the board-coordinate origin
        // through the edge midpoint; a midpoint at (300,0) puts the circle at (346,0).
        double dirX = midX, dirY = midY;
        double len = Math.sqrt(dirX * dirX + dirY * dirY);
        // Guards against dividing by zero when the midpoint is at the origin.
        if (len < 1e-6) len = 1;
        double outX = midX + dirX / len * 46.0;
        double outY = midY + dirY / len * 46.0;

        Point2D.Double a = toScreen(p1), b = toScreen(p2), o = toScreen(new Point2D.Double(outX, outY));

        // dashed lines from port circle to each vertex
        g2.setColor(t.dark ? new Color(255, 255, 255, 90) : new Color(0, 0, 0, 90));
        // Dash pattern of 4 pixels drawn and 4 skipped, starting at phase 0.
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                1f, new float[]{4f, 4f}, 0));
        g2.draw(new Line2D.Double(a, o));
        g2.draw(new Line2D.Double(b, o));

        double r = 16;
        Ellipse2D.Double circle = new Ellipse2D.Double(o.x - r, o.y - r, r * 2, r * 2);
        PortType pt = port.getType();
        // Generic ports get a neutral fill; others use the matching terrain color, and any
        // resource not tested here falls through to the mountains color.
        Color fill = pt.isGeneric()
                ? (t.dark ? new Color(0x3A4048) : new Color(0xEFECE2))
                : (pt.getResource() == Resource.BRICK ? TerrainType.HILLS.getBaseColor() :
                   pt.getResource() == Resource.LUMBER ? TerrainType.FOREST.getBaseColor() :
                   pt.getResource() == Resource.WOOL   ? TerrainType.PASTURE.getBaseColor() :
                   pt.getResource() == Resource.GRAIN  ? TerrainType.FIELDS.getBaseColor() : TerrainType.MOUNTAINS.getBaseColor());
        g2.setColor(fill);
        g2.fill(circle);
        g2.setColor(t.dark ? Color.WHITE : Color.BLACK);
        g2.setStroke(new BasicStroke(1.2f));
        g2.draw(circle);

        g2.setFont(t.fontBold.deriveFont(9f));
        // White text is used on the colored terrain fills and the theme text color on the neutral
        // fill.
        g2.setColor(pt.isGeneric() ? t.textPrimary : Color.WHITE);
        drawCentered(g2, pt.getLabel(), o.x, o.y);
    }

    private void drawRoad(Graphics2D g2, Theme t, Board board, Edge e) {
        // A negative owner id means the edge has no road.
        if (e.getRoadOwnerId() < 0) return;
        Player owner = game.getPlayer(e.getRoadOwnerId());
        Point2D.Double a = toScreen(board.getVertex(e.getVertex1Id()).getPosition());
        Point2D.Double b = toScreen(board.getVertex(e.getVertex2Id()).getPosition());
        // The same thick stroke draws a dark copy shifted by (1,2) first, so the player color sits
        // over a drop shadow.
        g2.setStroke(new BasicStroke(8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(t.dark ? new Color(0, 0, 0, 120) : new Color(0, 0, 0, 70));
        g2.draw(new Line2D.Double(a.x + 1, a.y + 2, b.x + 1, b.y + 2));
        g2.setColor(owner.getColor().getColor());
        g2.draw(new Line2D.Double(a, b));
    }

    private void drawBuilding(Graphics2D g2, Theme t, Vertex v) {
        // Both an owner and a building are needed before anything is drawn.
        if (v.getOwnerId() < 0 || v.getBuilding() == BuildingType.NONE) return;
        Player owner = game.getPlayer(v.getOwnerId());
        Point2D.Double c = toScreen(v.getPosition());
        Color col = owner.getColor().getColor();
        // The else branch draws a city outline for every building type other than SETTLEMENT and
        // NONE.
        if (v.getBuilding() == BuildingType.SETTLEMENT) {
            double s = 9;
            Path2D.Double house = new Path2D.Double();
            house.moveTo(c.x, c.y - s);
            house.lineTo(c.x + s, c.y - s * 0.15);
            house.lineTo(c.x + s, c.y + s);
            house.lineTo(c.x - s, c.y + s);
            house.lineTo(c.x - s, c.y - s * 0.15);
            house.closePath();
            g2.setColor(new Color(0, 0, 0, 90));
            g2.fill(translate(house, 1, 2));
            g2.setColor(col);
            g2.fill(house);
            g2.setColor(t.dark ? Color.BLACK : Color.WHITE);
            g2.setStroke(new BasicStroke(1.3f));
            g2.draw(house);
        } else { // CITY
            double s = 11;
            Path2D.Double city = new Path2D.Double();
            city.moveTo(c.x - s, c.y + s);
            city.lineTo(c.x - s, c.y - s * 0.20);
            city.lineTo(c.x - s * 0.15, c.y - s * 0.20);
            city.lineTo(c.x - s * 0.15, c.y - s);
            city.lineTo(c.x + s * 0.50, c.y - s * 0.55);
            city.lineTo(c.x + s, c.y - s * 0.10);
            city.lineTo(c.x + s, c.y + s);
            city.closePath();
            g2.setColor(new Color(0, 0, 0, 90));
            g2.fill(translate(city, 1, 2));
            g2.setColor(col);
            g2.fill(city);
            g2.setColor(t.dark ? Color.BLACK : Color.WHITE);
            g2.setStroke(new BasicStroke(1.3f));
            g2.draw(city);
        }
    }

    /**
     * Works on a copy so the original path stays in place for the fill and outline that follow the
     * shadow.
     */
    private static Path2D.Double translate(Path2D.Double p, double dx, double dy) {
        Path2D.Double copy = new Path2D.Double(p);
        copy.transform(AffineTransform.getTranslateInstance(dx, dy));
        return copy;
    }

    /**
     * Linear blend per channel: t=0 gives a and t=1 gives b; clamp keeps results in 0..255 if t
     * falls outside that range. Alpha is not carried over.
     */
    private static Color mix(Color a, Color b, double t) {
        int r = (int) (a.getRed() * (1 - t) + b.getRed() * t);
        int g = (int) (a.getGreen() * (1 - t) + b.getGreen() * t);
        int bl = (int) (a.getBlue() * (1 - t) + b.getBlue() * t);
        return new Color(clamp(r), clamp(g), clamp(bl));
    }
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    private void drawHexHighlights(Graphics2D g, Theme t, Board board) {
        for (int hid : legalIds) {
            Hex hex = board.getHex(hid);
            Path2D.Double poly = hexPolygon(board, hex);
            // The null check comes before the comparison because comparing hoveredId with the int
            // hid unboxes it.
            boolean hov = hoveredId != null && hoveredId == hid;
            // A hovered hex gets twice the fill alpha, 120 against 60.
            g.setColor(hov ? withAlpha(t.warning, 120) : withAlpha(t.warning, 60));
            g.fill(poly);
            g.setColor(t.warning);
            g.setStroke(new BasicStroke(2.5f));
            g.draw(poly);
        }
    }

    private void drawEdgeHighlights(Graphics2D g, Theme t, Board board) {
        for (int eid : legalIds) {
            Edge e = board.getEdge(eid);
            Point2D.Double a = toScreen(board.getVertex(e.getVertex1Id()).getPosition());
            Point2D.Double b = toScreen(board.getVertex(e.getVertex2Id()).getPosition());
            boolean hov = hoveredId != null && hoveredId == eid;
            // A hovered edge is drawn wider, 11 against 8, and more opaque, 220 against 130.
            g.setStroke(new BasicStroke(hov ? 11f : 8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(withAlpha(t.accent, hov ? 220 : 130));
            g.draw(new Line2D.Double(a, b));
        }
    }

    private void drawVertexHighlights(Graphics2D g, Theme t, Board board) {
        for (int vid : legalIds) {
            Point2D.Double c = toScreen(board.getVertex(vid).getPosition());
            boolean hov = hoveredId != null && hoveredId == vid;
            // A hovered vertex grows from radius 9 to 12 and its fill alpha rises from 150 to 230.
            double r = hov ? 12 : 9;
            g.setColor(withAlpha(t.accent, hov ? 230 : 150));
            g.fill(new Ellipse2D.Double(c.x - r, c.y - r, r * 2, r * 2));
            g.setColor(t.accent);
            g.setStroke(new BasicStroke(1.5f));
            g.draw(new Ellipse2D.Double(c.x - r, c.y - r, r * 2, r * 2));
        }
    }

    /**
     * Keeps the RGB channels and replaces the original alpha with a.
     */
    private static Color withAlpha(Color c, int a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }
}
