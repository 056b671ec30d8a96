/*
 * Compares dotted version strings on their major and minor numbers only; a third part such as a
 * patch number is ignored.
 */
package com.brilabex.common.utils;

public final class VersionInfoUtilities {
 private VersionInfoUtilities() {
     
 }
 
 public static boolean isEqualOrGreater(String threshold, String check)
 {
  boolean isEOG = false;
  String[] thresholdParts = threshold.split("\\.");
  if (thresholdParts.length < 2)
   throw new IllegalArgumentException("THRESHOLD version id must have at least Major.Minor components: " + threshold);
  String[] checkParts = check.split("\\.");
  if (checkParts.length < 2)
   throw new IllegalArgumentException("CHECK version id must have at least Major.Minor components: " + check);
  // A non-numeric part throws NumberFormatException.
  Integer threshold_major = Integer.parseInt(thresholdParts[0]);
  Integer threshold_minor = Integer.parseInt(thresholdParts[1]);
  Integer check_major = Integer.parseInt(checkParts[0]);
  Integer check_minor = Integer.parseInt(checkParts[1]);
  
  // Parts compare as integers, so threshold "2.5" with check "2.10" is true since 10 >= 5, and
  // "3.0" passes on major alone.
  if (check_major > threshold_major || (check_major.equals(threshold_major) && check_minor >= threshold_minor))
   isEOG = true;
  return isEOG;
 }
 
}
