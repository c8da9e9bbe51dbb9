/*
 * Annotation, readable by reflection at run time, that marks a type or field with one ReportEnum
 * value.
 */
package meco.statistic.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.FIELD})
public @interface ReportType {
    ReportEnum value();
}
