/*
 * Implements ShiftModel by delegating to FaceIndexCalculator. It unpacks the three components of
 * vector and passes the quaternions and size through unchanged.
 */
package co.melnoria.components.e57vpz.panorama;

import co.melnoria.components.rotation.FaceIndexCalculator;
import co.melnoria.e57scan.Axis;
import co.melnoria.e57scan.ShiftModel;

/**
 * {@link ShiftModel} computing the north shift of spherical and pinhole images.
 */
public class SharedNorthShift implements ShiftModel {

  @Override
  public int sphericalShift(double dx, double dy, double dz, double[] vector, double[] rotationQuaternion, double[] horizontalQuaternion,
      int equirectWidth) {
    // The view axis is never X here, so the flag is always false.
    return FaceIndexCalculator.faceIndexOffset(dx, dy, dz, vector[0], vector[1], vector[2], rotationQuaternion, horizontalQuaternion,
        equirectWidth, false);
  }

  @Override
  public int sphericalShift(double dx, double dy, double dz, double[] vector, double[] rotationQuaternion, double[] horizontalQuaternion,
      int equirectWidth, Axis viewAxis) {
    // The flag is true only for Axis.X; null or any other axis gives false.
    return FaceIndexCalculator.faceIndexOffset(dx, dy, dz, vector[0], vector[1], vector[2], rotationQuaternion, horizontalQuaternion,
        equirectWidth, viewAxis == Axis.X);
  }

  @Override
  public int pinholeShift(double dx, double dy, double dz, double[] vector, double[] rotationQuaternion, double[] horizontalQuaternion,
      int pinholeSide) {
    // Pinholes use faceIndex with the pinhole side instead of the equirect width.
    return FaceIndexCalculator.faceIndex(dx, dy, dz, vector[0], vector[1], vector[2], rotationQuaternion, horizontalQuaternion, pinholeSide,
        false);
  }
}
