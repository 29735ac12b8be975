/*
 * Holds the int resource identifier for the CamyAlertDialog style.
 */
package cam.camy;

public final class R$style {
  public static int CamyAlertDialog = 2132017450;
}
