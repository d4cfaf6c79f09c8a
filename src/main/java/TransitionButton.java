/**
 * Hotspot sprite that, when activated, asks the screen to switch to the scene named sceneName,
 * passing its target x, y and size, the zoom yaw, pitch and field of view, and a transition type.
 */
public class TransitionButton extends PixSprite
{
      public String sceneName;
      private double targetX;
      private double targetY;
      private double targetSize;
      private double zoomFov;
      private double zoomYaw;
     private double zoomPitch;
      private int transitionType;

      public TransitionButton(String name, String text, Panorama panorama, PixScreen screen, double azimuth, double elevation, String sceneName, int transitionType, double targetX, double targetY, double targetSize, double zoomYaw, double zoomPitch, double zoomFov)
     {
            super(name, text, panorama, screen, azimuth, elevation, 0, 1, 2, 3);
           this.transitionType = transitionType;
          this.targetX = targetX;
          this.targetY = targetY;
           this.targetSize = targetSize;
         this.zoomYaw = zoomYaw;
           this.zoomPitch = zoomPitch;
           this.zoomFov = zoomFov;
            this.sceneName = sceneName;
      }

      /**
       * Does nothing when no screen is set; otherwise clears the selection first, then calls
       * TransitTo9 with the stored values and a fixed 40.0.
       */
      public final void onActivate()
      {
            if (PixSprite.screen != null)
           {
                  PixSprite.screen.selectSprite(null);
                PixSprite.screen.TransitTo9(sceneName, targetX, targetY, targetSize, zoomYaw, zoomPitch, zoomFov, transitionType
, 40.0);
          }
      }
}
