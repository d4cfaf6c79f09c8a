/**
 * Maps a horizontal view angle and a pitch onto a rectangle of a wide source image held by
 * Projection, then scales that rectangle into a screen buffer. computeFovForSize records the view
 * size, and findMaxPitch stores its result in alpha, which render later uses to turn pitch into a
 * vertical source offset. render converts yaw into a source column and, when the window runs past
 * either side of the image, splits the output into two drawSpan calls, one per side of the seam.
 * drawSpan walks destination rows and columns using 22.10 fixed-point source positions, copying
 * the nearest pixel or blending four neighbours when bilinear is set.
 */
public
class BilinearScaler extends Projection
{
	public int srcX,srcY,destWidth,destHeight;
	public double alpha;

	public final synchronized double findMaxPitch(double viewAngle)
	{
		double ang=1;
		// sy is the number of source columns covered by viewAngle, and vScrSize is the number of
		// source rows needed to keep the view's aspect ratio; e.g. viewAngle=spanX/4 with
		// maxX=4000 gives 1000 columns, an 800x600 view gives 750 rows, and with maxY=1000
		// ang=(1000-750)/50=5.
		double sy=viewAngle/spanX*maxX;
		double vScrSize=(viewHeight)*(sy/viewWidth);

		// When the view needs more rows than the image has, the limit is 0 and render leaves no
		// vertical play.
		if(vScrSize>maxY)
			ang=0.;
		else
		{
			ang=(maxY-vScrSize)/(maxY*0.05);
		}

		alpha=ang;
		return ang;
	}

	private final synchronized void drawSpan(int[] scr, int scrwidth,int scrht,
					double txs,double tys, double txe, double tye,
					int xs, int ys,int xe,int ye)
	{
		if(scr==null)
			return;
		// Empty or inverted destination or source ranges return without drawing, which also keeps
		// the step divisions below from dividing by zero.
		if(ye<=ys||xs>=xe)
			return;
		if(tys>=tye||txs>=txe)
			return;
		double istep=(txe-txs)/(xe-xs);
		double jstep=(tye-tys)/(ye-ys);
		int i,j;
		int ic,jc,faj,ii;
		int ifl,jfl,t1,t2,t3,t4;

		// source steps and positions in 22.10 fixed point
		ic=(int)(1024*istep);	
		jc=(int)(1024*jstep);
		faj=(int)(1024*tys);
		int pref=0,ppre=0;
		int yf1=0,yf2=0,yf3=0,yf4=0;
		int x=0;
		
		for(j=ys;j<ye;j++)
		{
			i=j*scrwidth+xs;
			// The source column restarts at txs on every row, while faj only advances once per row
			// at the end of the loop.
			ii=(int)(1024*txs);
			if(!bilinear)
                        for(x=xs;x<xe;x++)
				{
					// Nearest neighbour: the 10 fractional bits are dropped, so the pixel is taken
					// from the truncated source position.
					pref=pixels[(ii>>10)+(faj>>10)*imageWidth];
					scr[i++]=pref;
					ii+=ic;
				}
				else
 				{
                        for(x=xs;x<xe;x++)
					{
					ppre=(faj>>10)*imageWidth+(ii>>10);	
					// 8-bit fractional parts of the source position
					ifl=(ii&1023)>>2;
					jfl=(faj&1023)>>2;
					// weights of the four neighbouring source pixels
					t1=   (0xFF-ifl)*(0xFF-jfl)        ;
					t2=   (0xFF-jfl)*       ifl         ;
					t3=          (0xFF-ifl)*          jfl;
					t4=          (ifl)*          jfl;

					pref=pixels[ppre];
					yf1=t1*(pref&0xFF);
					yf2=t1*((pref&0xFF00)>>8);
					yf3=t1*((pref&0xFF0000)>>16);
					// alpha of the top-left pixel is kept as it is
					yf4=pref&0xFF000000;

					pref=pixels[ppre+1];
					yf1+=t2*(pref&0xFF);
					yf2+=t2*((pref&0xFF00)>>8);
					yf3+=t2*((pref&0xFF0000)>>16);

					// Step down one source row to reach the bottom pair of neighbours.
					ppre+=imageWidth;
					pref=pixels[ppre];
					yf1+=t3*(pref&0xFF);
					yf2+=t3*((pref&0xFF00)>>8);
					yf3+=t3*((pref&0xFF0000)>>16);

					pref=pixels[ppre+1];
					yf1+=t4*(pref&0xFF);
					yf2+=t4*((pref&0xFF00)>>8);
					yf3+=t4*((pref&0xFF0000)>>16);

					// Keeping bits 16-23 divides each sum by 65536; e.g. at ifl=jfl=0 a blue of
					// 200 gives 65025*200=0xC670C8, which becomes 198. The shifts then move blue
					// to bits 0-7 and green to bits 8-15, while red is already in bits 16-23.
					yf1&=0xFF0000;
					yf2&=0xFF0000;
					yf3&=0xFF0000;

					yf1>>=16;
					yf2>>=8;
					
					scr[i++]=yf4|(yf1|yf2|yf3);
					ii+=ic;
							
				}
 				}
				faj+=jc;
			
		}
	}	
		
	public final synchronized int render(int[] scr,double yaw,double pitch, double viewAngle)
	{
		// Returns 3 when the view size, the image or the buffer is missing, and 0 once something
		// has been drawn.
		if(viewWidth==0||viewHeight==0)
			return 3;
		if(pixels==null)
			return 3;
		if(scr==null)
			return 3;
		// Left edge of the window in source columns; this can be negative or run past maxX when
		// yaw is near the image's ends.
		double sx=(yaw-viewAngle/2)/spanX*(maxX-1);
		double xsize=viewAngle/spanX*maxX;
		double ysize=viewHeight*(xsize/viewWidth);
		double sy=(maxY-ysize)/2.;	

		if(sy<=0)
			sy=0.;
		else
		{
			// sy starts centred; pitch equal to alpha moves it to 0 (top), and pitch equal to
			// -alpha moves it to 2*sy, which is the bottom margin maxY-ysize.
			if(Math.abs(alpha)<0.0001)
				sy=0;
			else
				sy=sy-(pitch/alpha)*sy;
		}
		srcX=(int)sx;	
		srcY=(int)sy;
		destWidth=(int)(xsize+0.5);
		destHeight=(int)(ysize+0.5);

		// the visible part wraps around the image edge: draw it in two pieces
		if(sx<0||sx+xsize>maxX)
		{
			if(sx<=0)
			{
				// Columns to the left of column 0 are taken from the right end of the image; e.g.
				// sx=-100, xsize=1000 and viewWidth=800 give splitX=80, so screen columns 0-79
				// show source maxX-100..maxX and the rest shows source 0..900.
				double overhang=-sx;
				int splitX=(int)(viewWidth*(overhang/xsize));
				
				drawSpan(scr, viewWidth, viewHeight, sx+maxX,sy, sx+maxX+overhang, sy+ysize,
						0, 0, splitX, viewHeight);
				
				drawSpan(scr, viewWidth, viewHeight, 0, sy, xsize-overhang, sy+ysize,
						splitX, 0, splitX+viewWidth-splitX,viewHeight);
			}

			if(sx+xsize>maxX)
			{
				// pieceWidth columns remain before the right edge; they fill the screen up to
				// splitX, and the rest is drawn from column 0.
				double pieceWidth=maxX-sx;
				int splitX = 
					(int)(viewWidth*(pieceWidth/xsize));
				
				drawSpan(scr, viewWidth,viewHeight, 0,sy,
						xsize-pieceWidth, sy+ysize,
						splitX, 0, splitX+viewWidth-splitX,viewHeight);

				drawSpan(scr, viewWidth, viewHeight, sx, sy,
					sx+pieceWidth, sy+ysize,
					0, 0, splitX, viewHeight);
			}
			
			return 0;
		}			
		
		drawSpan(scr, viewWidth, viewHeight, sx, sy, sx+xsize, sy+ysize, 0, 0, viewWidth, viewHeight);
		return 0;
    }

	/**
	 * Always half the view angle, whatever the pitch.
	 */
	public final synchronized double computeAngleOffset(double pitch,double viewAngle)
	{
		return viewAngle/2;
	}

	public final synchronized double findMinPitch(double viewAngle)
	{
		// The pitch range is symmetric around zero.
		return -findMaxPitch(viewAngle);
	}
	
	/**
	 * Stores the view size that render and findMaxPitch use; if the view is relatively wider than
	 * the image the full span is shown, otherwise a fraction of it, e.g. maxX=4000, maxY=1000 and
	 * an 800x600 view give fov=1000/600*800/4000*spanX, about spanX/3.
	 */
	public final synchronized double computeFovForSize(int width, int height)
	{
		double imageAspect=(double)maxX/maxY;
		double viewAspect=(double)width/height;
		viewWidth=width;
		viewHeight=height;
		if(imageAspect<viewAspect)
		{
	    		fov=spanX;
		}
		else
			  fov=(double)maxY/height*width/maxX*spanX;
		  return fov;
	}
}
