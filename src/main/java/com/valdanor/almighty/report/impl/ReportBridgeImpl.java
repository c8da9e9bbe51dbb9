/*
 * Subclass of CommonAiDetector that adds no members, so it behaves exactly as its superclass.
 */
package com.valdanor.almighty.report.impl;

import com.valdanor.almighty.impl.detector.CommonAiDetector;

public class ReportBridgeImpl extends CommonAiDetector {

}
