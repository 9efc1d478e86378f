/*
 * Holds the nested request object of an external JSON call; ExternalService fills it with Jackson
 * convertValue and then maps it onto the engine request. Fields use wrapper types so a missing
 * value stays null and can be told apart from a given one; ExternalService copies most of them
 * only when non-null. Precision and north point choice are kept as plain strings and are checked
 * only when ExternalService maps them.
 */
package co.melnoria.components.e57vpz.service;

import java.nio.file.Path;

/**
 * JSON request for the {@code compress} action in external mode.
 */
public class CompressorRequest {

    /**
     * isMaximum in ExternalService compares against these two values exactly; any other non-null
     * precision is rejected.
     */
    public static final String STANDARD = "STANDARD";
    public static final String MAXIMUM = "MAXIMUM";
    public static final String DEFAULT_PRECISION = STANDARD;

    // north point choice values
    public static final String NORTH_MAX_Y = "maxy";
    public static final String NORTH_MID_Y = "midy";
    public static final String NORTH_MIN_DELTA_X = "mindx";
    public static final String NORTH_MIN_Y = "miny";


    // MANDATORY

    protected Path input;


    // OPTIONAL

    protected Path output;
    /**
     * Copied onto the engine request as is; unlike the command line, no check is made here against
     * directory inputs.
     */
    protected Integer index;

    /**
     * Defaults to STANDARD when the JSON omits it; an explicit null replaces the default, and
     * isMaximum treats null as standard too.
     */
    protected String precision = DEFAULT_PRECISION;

    /**
     * Null leaves the engine request at its own default; only a given value is copied.
     */
    protected Boolean applyNorth;
    protected Float northDeltaXTolerance;
    protected Float northDeltaZToleranceUp;
    protected Float northDeltaZToleranceDown;
    protected String northPointChoice;

    /**
     * Validated with isValidOffsetLevels only when present.
     */
    protected Integer offsetLevels;
    /**
     * Copied even when null.
     */
    protected Integer sphericalImage;

    /**
     * Null and false both end up as false when mapped.
     */
    protected Boolean sha256;

    /**
     * Scan tilt.
     */
    protected Double tilt;


    public Path getInput() {
        return input;
    }

    public void setInput(Path input) {
        this.input = input;
    }

    public Path getOutput() {
        return output;
    }

    public void setOutput(Path output) {
        this.output = output;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public Boolean getApplyNorth() {
        return applyNorth;
    }

    public void setApplyNorth(Boolean applyNorth) {
        this.applyNorth = applyNorth;
    }

    public Float getNorthDeltaXTolerance() {
        return northDeltaXTolerance;
    }

    public void setNorthDeltaXTolerance(Float northDeltaXTolerance) {
        this.northDeltaXTolerance = northDeltaXTolerance;
    }

    public Float getNorthDeltaZToleranceUp() {
        return northDeltaZToleranceUp;
    }

    public void setNorthDeltaZToleranceUp(Float northDeltaZToleranceUp) {
        this.northDeltaZToleranceUp = northDeltaZToleranceUp;
    }

    public Float getNorthDeltaZToleranceDown() {
        return northDeltaZToleranceDown;
    }

    public void setNorthDeltaZToleranceDown(Float northDeltaZToleranceDown) {
        this.northDeltaZToleranceDown = northDeltaZToleranceDown;
    }

    public String getNorthPointChoice() {
        return northPointChoice;
    }

    public void setNorthPointChoice(String northPointChoice) {
        this.northPointChoice = northPointChoice;
    }

    public Integer getOffsetLevels() {
        return offsetLevels;
    }

    public void setOffsetLevels(Integer offsetLevels) {
        this.offsetLevels = offsetLevels;
    }

    public Integer getSphericalImage() {
        return sphericalImage;
    }

    public void setSphericalImage(Integer sphericalImage) {
        this.sphericalImage = sphericalImage;
    }

    public Boolean getSha256() {
        return sha256;
    }

    public void setSha256(Boolean sha256) {
        this.sha256 = sha256;
    }

    public Double getTilt() {
        return tilt;
    }

    public void setTilt(Double tilt) {
        this.tilt = tilt;
    }

    /**
     * Fixed value with no field behind it.
     */
    public String getType() {
        return "EXTERNAL";
    }

    @Override
    public String toString() {
        // Lists only the non-null fields, in declaration order, each followed by a separator
        // except tilt.
        return "CompressorRequest ["
                + (input != null ? "input=" + input + ", " : "")
                + (output != null ? "output=" + output + ", " : "")
                + (index != null ? "index=" + index + ", " : "")
                + (precision != null ? "precision=" + precision + ", " : "")
                + (applyNorth != null ? "applyNorth=" + applyNorth + ", " : "")
                + (northDeltaXTolerance != null ? "northDeltaXTolerance=" + northDeltaXTolerance + ", " : "")
                + (northDeltaZToleranceUp != null ? "northDeltaZToleranceUp=" + northDeltaZToleranceUp + ", " : "")
                + (northDeltaZToleranceDown != null ? "northDeltaZToleranceDown=" + northDeltaZToleranceDown + ", " : "")
                + (northPointChoice != null ? "northPointChoice=" + northPointChoice + ", " : "")
                + (offsetLevels != null ? "offsetLevels=" + offsetLevels + ", " : "")
                + (sphericalImage != null ? "sphericalImage=" + sphericalImage + ", " : "")
                + (sha256 != null ? "sha256=" + sha256 + ", " : "")
                + (tilt != null ? "tilt=" + tilt : "")
                + "]";
    }
}
