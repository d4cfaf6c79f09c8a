/**
 * One polygon edge while it is scan-converted: its x on the current row, the x step per row, the
 * row it ends on, and the perspective-divided u, v, w with their steps per row.
 */
public class Edge {
    public double x;
    public double xStep;
    public double yEnd;
    /**
     * Being perspective-divided, these vary linearly down the edge, so one fixed step per row
     * keeps them in line.
     */
    public double curU;
    public double curV;
    public double curW;
    public double stepU;
    public double stepV;
    public double stepW;
}
