/*
 * Stroke graphic record that converts between stored stroke data and on-screen objects. Instance
 * loaders parse the color string pc, rescale the size ps, rebuild points from either the path
 * string or the points arrays, and build a Matrix from m. The static helpers work both ways:
 * path2Point and pointArray2GraphicPathPoints scale stored values to the screen, while point2Path
 * and graphicPathPoint2Array scale screen points back. data2Graphic combines the loaders into an
 * FGraphicPath and takes its points from points, not from path.
 */
package com.selnolix.media.ws.whiteboard.data.graphic;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.selnolix.whiteboard.graphical.FGraphicPath;
import com.selnolix.whiteboard.graphical.data.GraphicPathPoint;
import com.selnolix.whiteboard.utils.PointScaleUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GraphicPathData extends GraphicData {
    private static final String TAG = "GraphicPathData";
    public String pc;
    public int ps;
    public String path;
    public float[] m;
    public List<float[]> points;
    public int pt = 0;

    public GraphicPathData() {
    }

    //加载路径颜色
    public int loadPaintColor(){
        // pc must be a string Color.parseColor accepts, such as "#RRGGBB".
        return Color.parseColor(pc);
    }

    //加载路径大小
    public int loadPaintSize(){
        return (int) PointScaleUtil.the1920Stroke2ScreenStroke(ps);
    }

    //加载路径
    public List<PointF> loadPoints(){
        // Reads path right away, so path must be set before calling.
        return GraphicPathData.path2Point(path);
    }

    //加载路径点
    public List<GraphicPathPoint> loadGraphicPathPoints(){
        // Reads the points list, so points must be set before calling.
        return GraphicPathData.pointArray2GraphicPathPoints(points);
    }

    //加载路径变换
    public Matrix loadMatrix(){
        if (m == null){
            return null;
        }

        // Array order is scaleX, skewY, skewX, scaleY, translateX, translateY; only the
        // translations are rescaled to screen units.
        float[] f = new float[9];
        f[Matrix.MSCALE_X] = m[0];
        f[Matrix.MSCALE_Y] = m[3];
        f[Matrix.MTRANS_X] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(m[4]);
        f[Matrix.MTRANS_Y] = PointScaleUtil.the1920Coordiate2ScreenCoordiate(m[5]);
        f[Matrix.MSKEW_X] = m[2];
        f[Matrix.MSKEW_Y] = m[1];
        f[Matrix.MPERSP_0] = 0;
        f[Matrix.MPERSP_1] = 0;
        f[Matrix.MPERSP_2] = 1;
        Matrix matrix = new Matrix();
        matrix.setValues(f);
        return matrix;
    }

    //将path解析为point
    public static List<PointF> path2Point(String path) {
        List<PointF> points = new ArrayList<>();
        // l gathers the index of every ASCII letter, and each letter marks where a command starts.
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (('A'<= c  && c <= 'Z')){
                l.add(i);
            } else if (('a'<= c  && c <= 'z')){
                l.add(i);
            }
        }
        // This end marker lets the numbers of the last command run up to the end of the string.
        l.add(path.length());
        for (int i = 0; i < l.size(); i++) {
            Integer a = l.get(i);
            // Stopping at the end marker also means l.get(i + 1) below is always in range.
            if ( a >= path.length()){
                break;
            }
            // Only M, L and Q letters in either case yield points. Other letters such as Z are
            // skipped, though their index still ends the previous span.
            switch (path.charAt(a)) {
                case 'M':
                case 'm':
                case 'L':
                case 'l':
                case 'Q':
                case 'q':
                    // Skips the letter and one space, then reads up to the next letter. Example:
                    // "M 10 20 L 30 40" gives "10 20 " and then "30 40". For Q only the first pair
                    // is read.
                    String st = path.substring(a + 2, l.get(i + 1));
                    String[] xy = st.split(" ");
                    // Lowercase commands are handled exactly like uppercase ones, and each pair is
                    // scaled to screen units.
                    points.add(PointScaleUtil.the1920Point2ScreenPoint(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]))));
                    break;
            }
        }
        return points;
    }

    //将point解析为path
    public static String point2Path(List<PointF> points){
        // Locale.US fixes '.' as the decimal mark, and turning grouping off keeps 1234 from
        // becoming "1,234", so path2Point can read the output back.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(false);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < points.size(); i++){
            // Each screen point is first converted back to stored units, the reverse of
            // path2Point.
            PointF p = PointScaleUtil.screenPointTo1920Point(points.get(i));
            // Example: stored points (10.456, 20) and (30, 40) give "M 10.46 20 L 30 40". An empty
            // list gives "".
            if (i == 0){
                sb.append("M ");
                sb.append(nf.format(p.x));
                sb.append(" ");
                sb.append(nf.format(p.y));
            } else {
                sb.append(" L ");
                sb.append(nf.format(p.x));
                sb.append(" ");
                sb.append(nf.format(p.y));
            }
        }
        return sb.toString();
    }

    //GraphicPathPoint转为数组
    public static List<float[]> graphicPathPoint2Array(List<GraphicPathPoint> pointList) {
        List<float[]> points = new ArrayList<>();
        for (int i = 0; i < pointList.size(); i++) {
            GraphicPathPoint pt = pointList.get(i);
            PointF p1 = PointScaleUtil.screenPointTo1920Point(pt.point);
            float[] p;
            if (pt.pressure != null) {
                float pressure = pt.pressure.floatValue();
                // Rounds to two decimals: 0.736 becomes round(73.6) = 74, then 74 / 100 = 0.74.
                pressure = Math.round(pressure * 100) / 100f;
                // The int casts drop the fractional part, so 12.9 is stored as 12.
                p = new float[]{(int) p1.x, (int) p1.y, pressure};
            } else {
                p = new float[]{(int) p1.x, (int) p1.y};
            }
            points.add(p);
        }

        return points;
    }

    //数组转为GraphicPathPoint
    public static List<GraphicPathPoint> pointArray2GraphicPathPoints(List<float[]> pointsArrayList) {
        List<GraphicPathPoint> points = new ArrayList<>();
        for (int i = 0; i < pointsArrayList.size(); i++) {
            float[] p = pointsArrayList.get(i);
            GraphicPathPoint graphicPathPoint = new GraphicPathPoint();
            graphicPathPoint.point = PointScaleUtil.the1920Point2ScreenPoint(new PointF(p[0], p[1]));
            // Only a three-element array carries pressure; otherwise pressure stays null, matching
            // what graphicPathPoint2Array writes.
            if (p.length == 3) {
                graphicPathPoint.pressure = new Float(p[2]);
            }
            points.add(graphicPathPoint);
        }

        return points;
    }

    //加载返回FGraphicPath
    public static FGraphicPath data2Graphic(GraphicPathData data){
        // data must not be null, and the graphic reuses its id.
        FGraphicPath graphicPath = new FGraphicPath(data.id);
        graphicPath.setStrokeSize(data.loadPaintSize());
        graphicPath.setPaintColor(data.loadPaintColor());
        graphicPath.setPointList(data.loadGraphicPathPoints());
        // Any delete value above zero marks the graphic invalid; zero or a negative value leaves
        // it valid.
        graphicPath.setInvalidate(data.delete > 0);
        // A null m passes a null transform through.
        graphicPath.setTransform(data.loadMatrix());
        return graphicPath;
    }


}
