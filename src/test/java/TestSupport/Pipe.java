package TestSupport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One direction of a serial link in memory: what is written to out can be read from in. Like
 * SerInputStream, a read waits up to two seconds and gives -1 when nothing came.
 */
public class Pipe {
	private byte[] buffer = new byte[1 << 20];
	private int head = 0, count = 0;

	public final OutputStream out = new OutputStream(){
		public void write(int b){
			synchronized(Pipe.this){
				buffer[(head + count++) % buffer.length] = (byte)b;
				Pipe.this.notifyAll();
			}
		}
	};

	public final InputStream in = new InputStream(){
		public int read(){
			synchronized(Pipe.this){
				long end = System.currentTimeMillis() + 2000;
				while(count == 0){
					long left = end - System.currentTimeMillis();
					if(left <= 0)
						return -1;
					try{
						Pipe.this.wait(left);
					}catch(InterruptedException e){
						return -1;
					}
				}
				int b = buffer[head] & 0xFF;
				head = (head + 1) % buffer.length;
				count--;
				return b;
			}
		}

		public int available(){
			synchronized(Pipe.this){
				return count;
			}
		}
	};
}
