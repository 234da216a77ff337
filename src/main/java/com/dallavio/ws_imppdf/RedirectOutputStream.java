package com.dallavio.ws_imppdf;

import java.io.IOException;
import java.io.OutputStream;

class RedirectOutputStream extends OutputStream 
{
	// logger de la requête en cours de chaque thread ; hors requête, l'écriture va au flux d'origine
	static final ThreadLocal<Logger> loggers = new ThreadLocal<Logger>();
	private OutputStream origine;	
	public RedirectOutputStream(OutputStream origine) {
            this.origine = origine;
	}

        /**
         * While a logger is set, single-byte writes are discarded and only array writes reach the
         * log.
         */
        @Override
	public void write(int b) throws IOException
        {   if (loggers.get() == null) origine.write(b);   }

        @Override
	public void write(byte b[], int f, int l) throws IOException
	{
		// Each array write becomes one warning line, decoded with the platform default charset.
		Logger logger = loggers.get();
		if (logger != null)
			logger.warning(new String(b,f,l));
		else
			origine.write(b, f, l);
	}
}
