/*
 * Holds a subject record in public fields, including two banner images that each have their own
 * height and width. Instances sort by ascending position, and toString prints every field.
 */
package com.valdanor.pinduoduo.entity;

public class Subject
  implements Comparable<Subject>
{
  public String home_banner;
  public String home_banner_2;
  public int home_banner_height;
  public int home_banner_height_2;
  public int home_banner_width;
  public int home_banner_width_2;
  public int position;
  public String second_name;
  public String share_image;
  public String subject;
  public long subject_id;
  public String type;
  
  @Override
  public int compareTo(Subject paramSubject)
  {
    // Subtracting the positions orders them ascending: position 1 against 4 yields -3, so the
    // subject at position 1 comes first.
    return this.position - paramSubject.position;
  }
  
  @Override
  public String toString()
  {
    // subject_id is a long but is wrapped in quotes like the string fields. The number fields are
    // printed bare.
    return 
    
      "Subject{subject_id='" + this.subject_id + '\'' + ", subject='" + this.subject + '\'' + ", second_name='" + this.second_name + '\'' + ", home_banner='" + this.home_banner + '\'' + ", type='" + this.type + '\'' + ", position=" + this.position + ", share_image='" + this.share_image + '\'' + ", home_banner_height=" + this.home_banner_height + ", home_banner_width=" + this.home_banner_width + ", home_banner_2='" + this.home_banner_2 + '\'' + ", home_banner_height_2=" + this.home_banner_height_2 + ", home_banner_width_2=" + this.home_banner_width_2 + '}';
  }
}
