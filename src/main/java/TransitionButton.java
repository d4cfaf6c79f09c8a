/**
 * Hotspot that moves the viewer to another scene when activated.
 */
public class TransitionButton extends PixSprite
{
      public String sceneName;
      private double targetX;
      private double targetY;
      private double width;
      private double scrollY;
      private double height;
     private double scrollX;
      private int transitionType;

      public TransitionButton(String name, String text, Panorama panorama, PixScreen screen, double azimuth, double elevation, String sceneName, int transitionType, double targetX, double targetY, double width, double height, double scrollX, double scrollY)
     {
            super(name, text, panorama, screen, azimuth, elevation, 0, 1, 2, 3);
           this.transitionType = transitionType;
          this.targetX = targetX;
          this.targetY = targetY;
           this.width = width;
         this.height = height;
           this.scrollX = scrollX;
           this.scrollY = scrollY;
            this.sceneName = sceneName;
      }

      /**
       * Clears the selection before starting the transition; with no screen it does nothing.
       */
      public final void onActivate()
      {
            if (PixSprite.screen != null)
           {
                  PixSprite.screen.selectSprite(null);
                PixSprite.screen.TransitTo9(sceneName, targetX, targetY, width, height, scrollX, scrollY, transitionType, 40.0);
          }
      }
}
