/*
 * Holds the edges that start on one scanline. insertEdge fills an Edge from a fixed pool of four,
 * pre-steps it to the first pixel row it covers and keeps the list sorted by x.
 * Rasterizer.fillPolygon later drains the list and resets poolUsed.
 */
import java.util.Vector;

public class EdgeBucket {
    public int poolUsed;
    public Edge[] edgePool = new Edge[4];
    public Vector edges;

    public EdgeBucket() {
        int i = 0;

        do {
            this.edgePool[i] = new Edge();
        } while(++i < 4);

        this.edges = new Vector();
    }

    public final void insertEdge(Vertex start, Vertex end) {
        // If both ends round up to the same row, the edge covers no pixel row and is dropped; this
        // also keeps dy from being zero.
        if (Math.ceil(start.y) != Math.ceil(end.y)) {
            // No more than four edges may be inserted before poolUsed is reset; pooled Edge
            // objects are reused, not reallocated.
            Edge edge = this.edgePool[this.poolUsed++];
            double dy = end.y - start.y;
            double dx = end.x - start.x;
            edge.x = start.x;
            edge.xStep = dx / dy;
            edge.yEnd = end.y;
            edge.curU = start.u_w;
            edge.curV = start.v_w;
            edge.curW = start.w_w;
            double uStep = (end.u_w - start.u_w) / dy;
            double vStep = (end.v_w - start.v_w) / dy;
            double wStep = (end.w_w - start.w_w) / dy;
            edge.stepU = uStep;
            edge.stepV = vStep;
            edge.stepW = wStep;
            // advance the edge to the first pixel row it covers
            double subPixel = Math.ceil(start.y) - start.y;
            // E.g. start.y 2.3 gives subPixel 0.7, which moves x and the attributes 0.7 rows down
            // to y = 3.
            double xOffset = subPixel * edge.xStep;
            if (subPixel > 0.0D) {
                edge.curU += subPixel * uStep;
                edge.curV += subPixel * vStep;
                edge.curW += subPixel * wStep;
                edge.x += xOffset;
            }

            int index;
            for(index = 0; index < this.edges.size() && !(((Edge)this.edges.elementAt(index)).x >= edge.x); ++index) {
            }

            if (index != this.edges.size()) {
                // When the first edge at or past the new x shares its ceiling x, the edge with the
                // larger xStep goes second.
                if (Math.ceil(((Edge)this.edges.elementAt(index)).x) == Math.ceil(edge.x)) {
                    Edge existing = (Edge)this.edges.elementAt(index);
                    if (edge.xStep > existing.xStep) {
                        ++index;
                    }
                }

                this.edges.insertElementAt(edge, index);
            } else {
                this.edges.addElement(edge);
            }

        }
    }
}
