/*
 * Receives points with their normals, one call each, from a PlaneSource.
 */
package co.melnoria.e57scan;

public interface PlaneVisitor {
    void visit(double x, double y, double z, double nx, double ny, double nz);
}
