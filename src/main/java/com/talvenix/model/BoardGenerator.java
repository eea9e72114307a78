/*
 * Builds a random Board in a fixed order: radius-2 coordinates, shuffled terrains and pixel
 * centres, number tokens, the shared corner and side graph, the robber on the desert, then ports
 * along the coast. Corners are matched by rounded positions, so the graph depends on the centres
 * computed first, and ports depend on edges knowing how many hexes touch them. The supplied Random
 * drives every shuffle, so the same seed gives the same board.
 */
package com.talvenix.model;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Génère un plateau de 19 hexagones avec terrains, numéros et ports mélangés.
 *
 * Algorithme de placement des numéros : on répartit les 18 numéros standards
 * sur les 18 hexagones productifs (sans le désert), puis on vérifie qu'aucun
 * hexagone à numéro rouge ne se retrouve adjacent à un autre numéro rouge.
 */
public final class BoardGenerator {

    private BoardGenerator() {}

    private static final double SQRT3 = Math.sqrt(3);
    /**
     * Centre-to-corner distance in pixels, scaling both centre spacing and corner offsets.
     */
    private static final double HEX_SIZE = 62.0;

    private static final int[] STANDARD_NUMBERS = {
            5, 2, 6, 3, 8, 10, 9, 12, 11, 4, 8, 10, 9, 4, 5, 6, 3, 11
    };

    public static Board generate(Random rnd) {
        Board board = new Board();

        List<int[]> coords = new ArrayList<>();
        int radius = 2;
        // Cube coordinates with q + r + s = 0 and each part within ±2, giving 1 + 6 + 12 = 19
        // hexes; r is clamped so s stays in range.
        for (int q = -radius; q <= radius; q++) {
            int r1 = Math.max(-radius, -q - radius);
            int r2 = Math.min(radius, -q + radius);
            for (int r = r1; r <= r2; r++) {
                int s = -q - r;
                coords.add(new int[] { q, r, s });
            }
        }

        List<TerrainType> terrains = new ArrayList<>();
        Collections.addAll(terrains, TerrainType.standardDistribution());
        Collections.shuffle(terrains, rnd);

        int id = 0;
        List<Hex> hexList = new ArrayList<>();
        for (int i = 0; i < coords.size(); i++) {
            int[] c = coords.get(i);
            Hex hex = new Hex(id++, c[0], c[1], c[2]);
            // Needs standardDistribution() to supply at least one terrain per coordinate.
            hex.setTerrain(terrains.get(i));

            // Flat-top layout: for q = 1, r = 0, x = 62 * 1.5 = 93 and y = 62 * 1.732 * 0.5 ≈
            // 53.7.
            double x = HEX_SIZE * 1.5 * c[0];
            double y = HEX_SIZE * SQRT3 * (c[1] + c[0] / 2.0);
            hex.setCenter(new Point2D.Double(x, y));

            board.addHex(hex);
            hexList.add(hex);
        }

        // Token checks need only hex neighbours; the graph needs the centres set above, and ports
        // need the finished edges.
        assignNumberTokens(board, hexList, rnd);
        buildVerticesAndEdges(board, hexList);

        // The robber goes on the first desert found; with none, robberHexId stays -1.
        for (Hex h : hexList) {
            if (h.getTerrain() == TerrainType.DESERT) {
                board.setRobberHexId(h.getId());
                break;
            }
        }

        assignPorts(board, rnd);
        return board;
    }

    /**
     * Affecte les numéros. On essaie jusqu'à 300 permutations pour satisfaire
     * la contrainte "pas d'adjacence entre numéros rouges" ; à défaut, la
     * dernière permutation est conservée.
     */
    private static void assignNumberTokens(Board board, List<Hex> hexList, Random rnd) {
        List<Hex> productive = new ArrayList<>();
        for (Hex h : hexList) {
            if (h.getTerrain() != TerrainType.DESERT) productive.add(h);
        }
        List<Integer> numbers = new ArrayList<>();
        // Productive hex i receives token i after each shuffle, which needs no more than 18
        // productive hexes.
        for (int n : STANDARD_NUMBERS) numbers.add(n);

        boolean ok = false;
        int attempts = 0;
        while (!ok && attempts < 300) {
            attempts++;
            Collections.shuffle(numbers, rnd);
            // ok starts true each attempt; the scan clears it at the first red hex with a red
            // neighbour.
            ok = true;
            for (int i = 0; i < productive.size(); i++) {
                productive.get(i).setNumberToken(numbers.get(i));
            }
            for (Hex h : productive) {
                if (!h.isRedNumber()) continue;
                for (Hex n : board.neighborsOf(h)) {
                    if (n.isRedNumber()) { ok = false; break; }
                }
                if (!ok) break;
            }
        }
    }

    /**
     * Rounds to 1/20 pixel so one corner computed from two centres with different floating-point
     * error gets one key; 93.0000001 and 92.9999998 both give 1860.
     */
    private static String cornerKey(double x, double y) {
        long kx = Math.round(x * 20);
        long ky = Math.round(y * 20);
        return kx + "_" + ky;
    }

    private static void buildVerticesAndEdges(Board board, List<Hex> hexList) {
        Map<String, Integer> vertexKeyToId = new HashMap<>();
        int nextVertexId = 0;
        int nextEdgeId = 0;
        Map<String, Integer> edgeKeyToId = new HashMap<>();

        for (Hex hex : hexList) {
            int[] cornerVertexIds = new int[6];
            for (int i = 0; i < 6; i++) {
                // Corners at 0°, 60°, …, 300° suit the flat-top layout; i sets the corner order
                // stored on the hex.
                double angleDeg = 60.0 * i;
                double angleRad = Math.toRadians(angleDeg);
                double cx = hex.getCenter().x + HEX_SIZE * Math.cos(angleRad);
                double cy = hex.getCenter().y + HEX_SIZE * Math.sin(angleRad);

                String key = cornerKey(cx, cy);
                Integer vId = vertexKeyToId.get(key);
                // The first hex reaching a corner creates its vertex; later hexes reuse the id,
                // giving one vertex per distinct corner.
                if (vId == null) {
                    vId = nextVertexId++;
                    vertexKeyToId.put(key, vId);
                    Vertex v = new Vertex(vId);
                    v.setPosition(new Point2D.Double(cx, cy));
                    board.addVertex(v);
                }
                cornerVertexIds[i] = vId;
                hex.getVertexIds().add(vId);

                Vertex v = board.getVertex(vId);
                if (!v.getAdjacentHexIds().contains(hex.getId())) {
                    v.getAdjacentHexIds().add(hex.getId());
                }
            }

            for (int i = 0; i < 6; i++) {
                int v1 = cornerVertexIds[i];
                int v2 = cornerVertexIds[(i + 1) % 6];
                // Sorting the pair gives the same key whichever hex walks the side, and stores
                // edges with vertex1Id below vertex2Id.
                int lo = Math.min(v1, v2), hi = Math.max(v1, v2);
                String ekey = lo + "-" + hi;

                Integer eId = edgeKeyToId.get(ekey);
                if (eId == null) {
                    eId = nextEdgeId++;
                    edgeKeyToId.put(ekey, eId);
                    Edge e = new Edge(eId, lo, hi);
                    board.addEdge(e);
                }

                Edge e = board.getEdge(eId);
                // A side ends with one hex id on the coast and two inside; assignPorts selects
                // coast edges by that count.
                if (!e.getHexIds().contains(hex.getId())) {
                    e.getHexIds().add(hex.getId());
                }
                hex.getEdgeIds().add(eId);
            }
        }

        // Adjacency comes from edges after every hex is done; each edge is visited once, so edge
        // id lists need no duplicate check.
        for (Edge e : board.getEdges().values()) {
            Vertex v1 = board.getVertex(e.getVertex1Id());
            Vertex v2 = board.getVertex(e.getVertex2Id());
            if (!v1.getAdjacentVertexIds().contains(v2.getId())) {
                v1.getAdjacentVertexIds().add(v2.getId());
            }
            if (!v2.getAdjacentVertexIds().contains(v1.getId())) {
                v2.getAdjacentVertexIds().add(v1.getId());
            }
            v1.getAdjacentEdgeIds().add(e.getId());
            v2.getAdjacentEdgeIds().add(e.getId());
        }
    }

    private static void assignPorts(Board board, Random rnd) {
        Point2D.Double center = new Point2D.Double(0, 0);
        List<Edge> boundary = new ArrayList<>();
        for (Edge e : board.getEdges().values()) {
            if (e.getHexIds().size() == 1) {
                boundary.add(e);
            }
        }
        // Sorted by the atan2 angle of each edge midpoint around the origin, from -π to π, so
        // consecutive entries walk around the coast.
        Collections.sort(boundary, new Comparator<Edge>() {
            @Override
            public int compare(Edge a, Edge b) {
                double angleA = midAngle(board, a, center);
                double angleB = midAngle(board, b, center);
                return Double.compare(angleA, angleB);
            }
        });

        // Four 3:1 ports and one 2:1 port per resource, shuffled so their order around the coast
        // varies.
        List<PortType> portTypes = new ArrayList<>();
        portTypes.add(PortType.generic());
        portTypes.add(PortType.generic());
        portTypes.add(PortType.generic());
        portTypes.add(PortType.generic());
        portTypes.add(PortType.specific(Resource.BRICK));
        portTypes.add(PortType.specific(Resource.LUMBER));
        portTypes.add(PortType.specific(Resource.WOOL));
        portTypes.add(PortType.specific(Resource.GRAIN));
        portTypes.add(PortType.specific(Resource.ORE));
        Collections.shuffle(portTypes, rnd);

        int n = boundary.size();
        int count = portTypes.size();
        if (n == 0) return;
        for (int i = 0; i < count; i++) {
            // Spreads ports by index: with 30 boundary edges and 9 ports, i = 1 gives round(3.33)
            // = 3 and i = 8 gives round(26.67) = 27; the modulo wraps an index that rounds up to
            // n.
            int idx = (int) Math.round(i * ((double) n / count));
            idx = idx % n;
            Edge e = boundary.get(idx);
            PortType pt = portTypes.get(i);
            Port port = new Port(pt, e.getVertex1Id(), e.getVertex2Id(), e.getId());
            board.getPorts().add(port);
            board.getVertex(e.getVertex1Id()).setPort(pt);
            board.getVertex(e.getVertex2Id()).setPort(pt);
        }
    }

    private static double midAngle(Board board, Edge e, Point2D.Double center) {
        Point2D.Double p1 = board.getVertex(e.getVertex1Id()).getPosition();
        Point2D.Double p2 = board.getVertex(e.getVertex2Id()).getPosition();
        double mx = (p1.x + p2.x) / 2.0;
        double my = (p1.y + p2.y) / 2.0;
        return Math.atan2(my - center.y, mx - center.x);
    }
}
