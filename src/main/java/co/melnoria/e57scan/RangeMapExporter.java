/*
 * Turns the points of one station into a 2048×4096 range map and derives a noise-based surface
 * setting from it. It fills the caller's metadata map, writes the file with VpzWriter, then
 * reopens it to compare sampled cells against the in-memory map. Empty cells are set to 0 before
 * anything else reads the map. recordTiming stores three stage durations in the ExportResult and
 * returns each new start time. A file that fails the read-back check is deleted before the
 * exception propagates.
 */
package co.melnoria.e57scan;

import co.melnoria.geometry.interp.InterpolationMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.SneakyThrows;

/**
 * Writes the range map of a station into one file and checks, for a sample of the filled cells,
 * that the file read back through the reader yields approximately the same ranges.
 */
final class RangeMapExporter{

   /**
    * Lombok's SneakyThrows lets checked exceptions such as IOException from Files.size leave the
    * method without being declared.
    */
   @SneakyThrows
   static ExportResult exportRangeMap(ScanModel aScanModel,
                                      Pose aPose,
                                      Axis aCentreLineAxis,
                                      Supplier aCameraViewSupplier,
                                      RangeEncoding aRangeEncoding,
                                      Map aMeta,
                                      List aNotes,
                                      Path aOutputFile){
      var outcome = new ExportResult();
      var startTime = System.currentTimeMillis();
      var accumulator = new RangeMapAccumulator(aPose.rotation, aPose.translation, aCentreLineAxis);
      // Each point of the scan model goes through addPoint, which keeps the smallest range per
      // cell and counts hits.
      aScanModel.accept(accumulator::addPoint);
      // cells without any range become 0, the others are counted
      for(var aIndex = 0; aIndex < accumulator.ranges.length; aIndex++){
         if(Float.isInfinite(accumulator.ranges[aIndex])){
            // From here on, 0 is the only "no data" marker, as in RangeEncoding, and every check
            // uses > 0.
            accumulator.ranges[aIndex] = 0;
         }else{
            outcome.filledCells++;
         }
      }
      outcome.hitCount = accumulator.hitCount;
      // estimate of the range noise from every 41st cell against its neighbours in the same row
      var aGapCount = 0;
      // One slot per sampled index: 8388608 cells give 8388608 / 41 + 1 = 204601 slots for indices
      // 0, 41, … 8388598.
      var gaps = new double[accumulator.ranges.length / 41+1];
      for(var aIndex = 0; aIndex < accumulator.ranges.length; aIndex += 41){
         var aRange = accumulator.ranges[aIndex];
         if(aRange > 0){
            var row = aIndex / 4096;
            var column = aIndex % 4096;
            // neighbours just outside the disk footprint on both sides
            var columnStep = 2 * RangeMapAccumulator.cellRadiusCells(aRange) + 1;
            var aLeftRange = accumulator.ranges[(row << 12) + Math.floorMod(column - columnStep, 4096)];
            var aRightRange = accumulator.ranges[(row << 12) + Math.floorMod(column + columnStep, 4096)];
            var rangeMin = Math.min(aRange, Math.min(aLeftRange, aRightRange));
            var rangeMax = Math.max(aRange, Math.max(aLeftRange, aRightRange));
            // Only flat stretches count: all three filled and the largest at most 5 % above the
            // smallest, e.g. 2.00, 2.04, 2.06 m pass and give a gap of |2.00 − 2.05| = 0.05.
            if(aLeftRange > 0 && aRightRange > 0 && rangeMax <= rangeMin * 1.05){
               gaps[aGapCount++] = Math.abs(aRange - (aLeftRange + aRightRange) / 2.0);
            }
         }
      }
      if(aGapCount == 0){
         outcome.maxElevation = 0.0;
      }else{
         Arrays.sort(gaps, 0, aGapCount);
         // Upper median of the sorted gaps: with 5 gaps index 2, with 4 gaps also index 2.
         var medianGap = gaps[aGapCount / 2];
         outcome.maxElevation = VpzExporter.noiseFactor * medianGap;
      }
      // This throws before the camera view supplier is called, so an empty station never reaches
      // it.
      if(outcome.filledCells == 0){
         throw new VpzFormatException("the station has no points between 0.3 and 20.0 m");
      }
      var aCameraView = (CameraView)aCameraViewSupplier.get();
      outcome.messages.addAll(aNotes);
      // The first timing stage covers accumulation, the zero-fill and the noise estimate.
      startTime = recordTiming(outcome, "points and disks", startTime);
      // All three matrices must be rotations within 1e-9 before any file is written.
      for(var aMatrix: new double[][] {aPose.rotation, aCameraView.orientation, accumulator.grid.rotation}){
         if(!Matrix3.isRotation(aMatrix, 1e-9)){
            throw new VpzFormatException("matrix is not orthonormal (R_pose, M_view or R_grid)");
         }
      }
      var aVpzHeader = new VpzHeader();
      aVpzHeader.model = 2;
      aVpzHeader.cols = 2;
      aVpzHeader.predictorRatio = 1.2;
      aVpzHeader.pose = aPose;
      aVpzHeader.view = aCameraView;
      aVpzHeader.grid = accumulator.grid;
      aVpzHeader.rangeMode = aRangeEncoding;
      aVpzHeader.surface = VpzExporter.defaultSettings(outcome.maxElevation);
      // computeIfAbsent keeps an existing points map from the caller and only adds keys to it.
      var aPointsInfo = (Map)aMeta.computeIfAbsent("points", e -> new LinkedHashMap<>());
      // first and last row that hold a range
      var aRowMin = -1;
      var aRowMax = -1;
      for(var aIndex = 0; aIndex < 2048; aIndex++){
         var aRowFilled = false;
         for(var aColumn = 0; aColumn < 4096; aColumn++){
            if(accumulator.ranges[(aIndex << 12) + aColumn] > 0){
               aRowFilled = true;
               break;
            }
         }
         if(aRowFilled){
            aRowMin = aRowMin < 0 ? aIndex : aRowMin;
            aRowMax = aIndex;
         }
      }
      // The elevation at aRowMax is put first and stored as elevationMinimum, the one at aRowMin
      // as elevationMaximum; NaN for no filled row turns into null below.
      var aElevationRange = (aRowMin < 0) ? (new double[]{Double.NaN, Double.NaN}) : (new double[]{accumulator.grid.elevationScale * accumulator.grid.elevations[aRowMax], accumulator.grid.elevationScale * accumulator.grid.elevations[aRowMin]});
      aPointsInfo.put("used", outcome.hitCount);
      aPointsInfo.put("rows", 2048);
      aPointsInfo.put("columns", 4096);
      aPointsInfo.put("elevationMinimum", Double.isNaN(aElevationRange[0]) ? null : aElevationRange[0]);
      aPointsInfo.put("elevationMaximum", Double.isNaN(aElevationRange[1]) ? null : aElevationRange[1]);
      var aRangeMapInfo = new LinkedHashMap<String, Object>();
      aRangeMapInfo.put("width", 4096);
      aRangeMapInfo.put("height", 2048);
      aRangeMapInfo.put("surfelRadius", 0.01);
      aRangeMapInfo.put("surfelMaxCells", 4);
      aRangeMapInfo.put("minimumRange", 0.3);
      aRangeMapInfo.put("maximumRange", 20.0);
      aRangeMapInfo.put("normals", "nor:normalX/Y/Z");
      // Fraction of filled cells, e.g. 838861 of 8388608 gives about 0.1.
      aRangeMapInfo.put("cellsFilled", outcome.filledCells / (double)(accumulator.ranges.length));
      aMeta.put("rangeMap", aRangeMapInfo);
      var aAnalysis = new LinkedHashMap<String, Object>();
      aAnalysis.put("modelChoice", "RANGE_MAP_V1");
      var aCentreAxisInfo = new LinkedHashMap<>();
      aCentreAxisInfo.put("axis", aCentreLineAxis.name());
      aCentreAxisInfo.put("from", "header");
      aAnalysis.put("centerAxis", aCentreAxisInfo);
      aAnalysis.put("encoding", aRangeEncoding.name());
      aAnalysis.put("notes", outcome.messages);
      aMeta.put("analysis", aAnalysis);
      aMeta.put("producer", VpzExporter.producerInfo());
      // The whole metadata map is serialized to JSON and carried in the header's name field.
      aVpzHeader.name = JsonWriter.toJson(aMeta);
      outcome.sizesByName = VpzWriter.write(aVpzHeader, accumulator.ranges, aOutputFile);
      startTime = recordTiming(outcome, "writing", startTime);
      try{
         // accepted relative error: one step of the logarithmic scale, or 1e-6 for floats
         var tolerance = aRangeEncoding == RangeEncoding.LOG16 ? RangeEncoding.LOG_STEP : 1e-6;
         var ranges = accumulator.ranges;
         // Expected values come from PlaneEstimator over these in-memory ranges, not from the
         // file.
         RangeMap lookup = (row, column) -> ranges[(row << 12) + column];
         try(var reader = VpzReader.open(aOutputFile)){
            reader.loadAllTiles();
            var header = reader.getHeader();
            // every step-th filled cell is checked, about 20000 in all
            var step = Math.max(1L, outcome.filledCells / 20000L);
            var filled = 0L;
            var checked = 0;
            var failed = 0;
            var maxError = 0.0;
            for(var aIndex = 0; aIndex < ranges.length; aIndex++){
               if(ranges[aIndex] > 0){
                  if(filled++ % step == 0){
                     // Each checked cell's direction is converted through the header's view into
                     // angles, which the reader samples in degrees.
                     var direction = accumulator.grid.rotatedDirectionAt(aIndex / 4096, aIndex % 4096);
                     var angles = ScanRotation.directionAngles(direction, header.view.principalY, header.view.orientation);
                     var stored = reader.sample(Math.toDegrees(angles[0]), Math.toDegrees(angles[1]));
                     var expected = PlaneEstimator.estimate(accumulator.grid, lookup, header.predictorRatio, direction);
                     checked++;
                     var bothFound = stored.mode != InterpolationMode.NO_DATA && expected.mode != InterpolationMode.NO_DATA;
                     // If either side has no data the error is infinite, so such a cell never
                     // passes the tolerance.
                     var error = bothFound ? Math.abs(stored.range - expected.value) / expected.value : Double.POSITIVE_INFINITY;
                     if(error <= tolerance){
                        maxError = Math.max(maxError, error);
                     }else{
                        // A filled cell read back as no data aborts at once; any other miss is
                        // only counted.
                        if(stored.mode == InterpolationMode.NO_DATA){
                           throw new VpzFormatException(String.format("round-trip check failed at cell (%d, %d): no data read back",
                                 aIndex / 4096, aIndex % 4096));
                        }
                        failed++;
                     }
                  }
               }
            }
            // Up to 0.5 % failures are allowed: with 20000 checked, 100 failures pass and 101
            // throw.
            if(failed > 0.005 * checked){
               throw new VpzFormatException(String.format("round-trip check failed: %d cells out of %d read back more than one encoding step away from the map",
                     failed, checked));
            }
            // maxCheckError is the largest error within tolerance.
            outcome.checkedCells = checked;
            outcome.failedCells = failed;
            outcome.maxCheckError = maxError;
         }
      }catch(IOException | RuntimeException exception){
         // a file that fails the round-trip check is not kept
         Files.deleteIfExists(aOutputFile);
         throw exception;
      }
      recordTiming(outcome, "checks", startTime);
      // The size is read only after the check, once the file is known to remain.
      outcome.fileSize = Files.size(aOutputFile);
      return outcome;
   }

   /**
    * Stores the milliseconds since startTime under the stage name and returns the current time,
    * which becomes the start time of the next stage.
    */
   static long recordTiming(ExportResult result, String unit, long startTime){
      var endTime = System.currentTimeMillis();
      result.timingsByStage.put(unit, endTime - startTime);
      return endTime;
   }

}
