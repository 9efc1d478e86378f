package co.melnoria.e57scan;

import java.util.Arrays;

 /**
 * Receives all points of a station, projects them onto the scan grid and collects the smallest
 * range per cell. Each point stands for a disk with a radius of 0.01 m across its normal; every
 * cell near the point whose ray hits that disk gets the range of the hit.
 *
 * <p>Not thread-safe.
 */
final class RangeMapAccumulator{

   final SphericalGrid grid;
   /**
    * Row-major, with index = row·4096 + column. +∞ means no hit yet; the smallest cut wins.
    */
   final float[] ranges;
   /**
    * Counts points that pass the distance and facing checks, not the cells they fill.
    */
   long hitCount;

   private double[] transform;
   private final double[] origin;
   // the grid has 4096 azimuth columns and 2048 elevation rows
   private final double[] cosAzimuth = new double[4096];
   private final double[] sinAzimuth = new double[4096];
   private final double[] cosElevation = new double[2048];
   private final double[] sinElevation = new double[2048];

   RangeMapAccumulator(double[] rotation, double[] translation, Axis centerAxis){
      origin = translation.clone();
      var azimuths = new double[4096];
      var elevations = new double[2048];
      for (var j = 0; j < azimuths.length; j++) {
         // Column centres run from −π + π/4096 to π − π/4096, and row centres from −π/2 + π/4096
         // to π/2 − π/4096.
         azimuths[j] = (j + 0.5 - 4096 / 2.0) * 2 * Math.PI / 4096;
      }
      for (var i = 0; i < elevations.length; i++) {
         elevations[i] = (i + 0.5 - 2048 / 2.0) * Math.PI / 2048;
      }
      double[] mV;
      if(centerAxis == Axis.X){
         mV = new double[]{+1,0,0,  0,+1,0,  0,0,+1};
      }else{
         mV = new double[]{0,-1,0,  +1,0,0,  0,0,+1};
      }
      grid = new SphericalGrid(2048, 4096, azimuths, elevations, -1, -1, true, mV);
      // The same transform is applied both to offsets from origin and to normals.
      transform = Matrix3.multiply(Matrix3.transpose(grid.rotation), Matrix3.transpose(rotation));
      for (var j = 0; j < 4096; j++) {
         var az = grid.azimuthScale * grid.azimuths[j];
         cosAzimuth[j] = Math.cos(az);
         sinAzimuth[j] = Math.sin(az);
      }
      for (var i = 0; i < 2048; i++) {
         var el = grid.elevationScale * grid.elevations[i];
         cosElevation[i] = Math.cos(el);
         sinElevation[i] = Math.sin(el);
      }
      ranges = new float[2048 * 4096];
      Arrays.fill(ranges, Float.POSITIVE_INFINITY);
   }

   final void addPoint(double x, double y, double z, double nx, double ny, double nz){
      var dx = x - origin[0];
      var dy = y - origin[1];
      var dz = z - origin[2];
      var d2 = dx * dx + dy * dy + dz * dz;
      // 0.09 = 0.3² and 400 = 20², matching the cut limits below and the minimumRange and
      // maximumRange written by the exporter.
      if (d2 < 0.09 || d2 > 400) {
         return;
      }
      var vx = transform[0] * dx + transform[1] * dy + transform[2] * dz;
      var vy = transform[3] * dx + transform[4] * dy + transform[5] * dz;
      var vz = transform[6] * dx + transform[7] * dy + transform[8] * dz;
      // normal in view coordinates
      var wx = transform[0] * nx + transform[1] * ny + transform[2] * nz;
      var wy = transform[3] * nx + transform[4] * ny + transform[5] * nz;
      var wz = transform[6] * nx + transform[7] * ny + transform[8] * nz;
      var dot = wx * vx + wy * vy + wz * vz;
      // Points whose normal faces away from the scanner are dropped before they are counted; dot =
      // 0 is kept.
      if(dot > 0){
         return;
      }
      hitCount++;
      var range = Math.sqrt(d2);
      var azimuth = Math.atan2(vy, vx);
      // Rounding col0 gives the column whose centre angle −(j + 0.5 − 2048)·2π/4096 is nearest, so
      // grid.azimuthScale must give the cosine and sine tables the same sign.
      var col0 = 4096 / 2.0 - azimuth * 4096 / (2 * Math.PI) - 0.5;
      var fCol0 = Math.round(col0);
      // Clamping keeps asin defined when rounding pushes |vz/range| slightly past 1.
      var elevation = Math.asin(Math.max(-1, Math.min(1, vz / range)));
      var row0 = 2048 / 2.0 - elevation * 2048 / Math.PI - 0.5;
      var fRow0 = Math.round(row0);
      var col0Int = (int)(fCol0);
      var row0Int = (int)(fRow0);
      var radius = cellRadiusCells(range);
      for (var di = -radius; di <= radius; di++) {
         var i = row0Int + di;
         if (i < 0 || i >= 2048) {
            continue;
         }
         for (var dj = -radius; dj <= radius; dj++) {
            // Columns wrap around at ±π; rows do not and are skipped at the edges instead.
            var j = Math.floorMod(col0Int + dj, 4096);
            // direction of the cell in view coordinates
            var cx = cosElevation[i] * cosAzimuth[j];
            var cy = cosElevation[i] * sinAzimuth[j];
            var cz = sinElevation[i];
            var facing = wx * cx + wy * cy + wz * cz;
            // The −0.05 limit also keeps the division below away from zero and drops grazing rays.
            if (facing > -0.05) {
               // The disk is seen from behind
               continue;
            }
            // cut of the cell ray with the disk in the plane through the centre
            var cut = dot / facing;
            var rx = cut * cx - vx;
            var ry = cut * cy - vy;
            var rz = cut * cz - vz;
            var chord2 = rx * rx + ry * ry + rz * rz;
            // 0.0001 is the squared disk radius
            if (chord2 > 0.0001 && (dj != 0 || di != 0)) {
               // the disk does not reach this cell
               continue;
            }
            if(cut < 0.3 || cut > 20.0){
               continue;
            }
            // The shift by 12 equals ×4096 and holds only for this grid width.
            var index = (i << 12) + j;
            if(cut < ranges[index]){
               ranges[index] = (float)(cut);
            }
         }
      }
   }

   /**
    * Number of cells (each direction) that a disk with the radius 0.01 m covers when
    * the scanner is at the distance {@code range}. Limited to four cells away
    * (9×9 cells at the most).
    *
    * @param range Distance in metres (> 0)
    *
    * @return Number of cells
    */
   static int cellRadiusCells(double range){
      // One cell spans 2π·range/4096 m. At 20 m, 0.01/0.0307 = 0.33 gives 1 cell; at 3 m it gives
      // 3 cells; below about 1.63 m the result is capped at 4.
      return Math.min(4, (int)Math.ceil(0.01 / (2 * Math.PI * range / 4096)));
   }

}
