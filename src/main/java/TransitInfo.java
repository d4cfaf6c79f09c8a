/**
 * Holds a scene name with a position and a size as plain public values.
 */
public class TransitInfo
{
        public String name;
        public double x;
       public double y;
       public double size;

        public TransitInfo(String name, double x, double y, double size)
      {
          this.name = name;
              this.x = x;
             this.y = y;
             this.size = size;
     }
}
