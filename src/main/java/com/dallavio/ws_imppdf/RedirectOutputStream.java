package com.dallavio.ws_imppdf;

import java.io.OutputStream;

class RedirectOutputStream extends OutputStream 
{
	private Logger logger;	
	public RedirectOutputStream(Logger logger) {
            this.logger = logger;
	}

        @Override
	public void write(int b) 
        {   }

        @Override
	public void write(byte b[], int f, int l)
	{
		logger.warning(new String(b,f,l));
	}
}
