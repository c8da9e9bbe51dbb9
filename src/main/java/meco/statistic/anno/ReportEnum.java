/*
 * Three markers, TAGS, FIELDS and NONE, carried by the ReportType annotation.
 */
package meco.statistic.anno;

public enum ReportEnum {
    TAGS,
    FIELDS,
    NONE,
}
