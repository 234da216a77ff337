package com.dallavio.ws_imppdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Servlet that turns an uploaded or referenced XML file and XSL stylesheet into a PDF. GET returns
 * only the version, and POST runs the generation.
 */
public class WsImppdf extends HttpServlet 
{

	public String debugJsonContent = "";
	/**
	 * After splitting and dropping empty parts this gives ["generate", "17806"]. Two segments skip
	 * every URL check, so the bank code stays "_std".
	 */
	public String debugCommandParameter = "//generate/17806";

	// affecte une seule fois les nouveaux flux, partagés par toutes les requêtes (voir RedirectOutputStream)
	static
	{
		// Runs once when the class loads, so every request shares these wrapped streams. Only the
		// logger attached to the thread differs between requests.
		System.setOut(new PrintStream (new RedirectOutputStream (System.out)));
		System.setErr (new PrintStream (new RedirectOutputStream (System.err)));
	}

	/**
	 * Méthode de reception d'une requête GET
	 * @param request requête en entrée
	 * @param response réponse internet
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse  response) throws IOException, ServletException 
	{		
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.println(AppConst.APPLICATION_VERSION);
	}

	/**
	 * Méthode de reception d'une requête POST
	 * @param request requête en entrée
	 * @param response réponse internet
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public void doPost(HttpServletRequest request, HttpServletResponse  response) throws IOException
	{

		String codeBanque = "_std";
		ArrayList<String> elements 		= new ArrayList<String>();
		String content 			   		= "";
		boolean isFilesAttachedMode 	= false;

		if ( AppConst.DEBUG_MODE == true )
		{
			// récupère les paramètres de débogage
			String[] elementsTmp = this.debugCommandParameter.split("/");
			elements.addAll(Arrays.asList(elementsTmp));			
			// Removes every empty segment left by the leading slash or by doubled slashes, so
			// indexes count only real path parts.
			while (elements.remove("")) {}
			
			content = this.debugJsonContent;
			
		}
		else
		{

			// récupère l'URL de la requête
			String[] elementsTmp = request.getRequestURI().split("/");
			elements.addAll(Arrays.asList(elementsTmp));			
			// For example, "/ctx/generate/17806" becomes ["ctx", "generate", "17806"]. Index 1 is
			// the action and index 2 is the bank code.
			while (elements.remove("")) {}
			
			// récupère le contenu du corps de la requête
			int length = request.getIntHeader("Content-Length");
			// A missing Content-Length header gives -1. Clamping to 0 avoids a negative array
			// size, and the read loop then never runs.
			char[] postData = new char[Math.max(length, 0)];

			if(request.getContentLength() != 0 && request.getContentType().endsWith("json")) {
				// lecture de la requête 
				int off = 0;
				int bytesRead;
				// A single read may return fewer characters than asked for, so the loop continues
				// until length is reached or the stream ends.
				while (off < length && (bytesRead = request.getReader().read(postData, off, length - off)) != -1) {
					off += bytesRead;
				}
				// Only the characters actually read go into content, so a short body does not
				// carry trailing NUL characters.
				content = String.valueOf(postData, 0, off);
			}
		}
				
		// Three segments require "generate" in second place and a valid bank code in third place.
		// Exactly two segments are accepted unchecked. Any other count needs "generate" in second
		// place and keeps "_std".
		if (elements.size() == 3)
		{
			if (elements.get(1).equals("generate") == false)
			{
				response.setContentType("text/plain");
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				response.getWriter().println( "l'URL n'est pas correctement formatée : " + (request != null ? request.getRequestURI() : ""));
				
				for(String string : elements)
					response.getWriter().println( "_" + string + "_");
				
				return;
			}
			
			codeBanque = elements.get(2);

			// The bank code becomes a folder name, so values that could point at another folder
			// are refused before any disk access.
			if (isValidCodeBanque(codeBanque) == false)
			{
				response.setContentType("text/plain");
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				response.getWriter().println( "l'URL n'est pas correctement formatée : " + (request != null ? request.getRequestURI() : ""));
				return;
			}
		}
		else if (elements.size() != 2 )
		{
			if (elements.size() < 2 || elements.get(1).equals("generate") == false)
			{
				response.setContentType("text/plain");
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				response.getWriter().println( "l'URL n'est pas correctement formatée : " + (request != null ? request.getRequestURI() : ""));
				
				for(String string : elements)
					response.getWriter().println( "_" + string + "_");
				
				return;
			}
		}

		// lecture du fichier de configuration global à toutes les banques		
		Config config = new Config(codeBanque);
		try
		{	
			String warPath = AppConst.DEBUG_MODE ?  "" : this.getServletContext().getRealPath("/WEB-INF");
			config.readConfig(warPath);
		}
		catch (Exception ex) 
		{
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().println( "echèc de la lecture de la configuration : " + ex.getMessage());
			return;
		}
		
		// vérification de la configuration
		String erreur = config.verifConfig();
		if (erreur.isEmpty() == false)
		{
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().println(erreur);				
			return;
		}

		// vérifie la configuration de la sauvegarde des fichiers de logs
		String warning = config.verifLogLevel();

		// activation de la sauvegarde de la détection des exceptions
		Logger log = new Logger(config);
		log.init();
		
		// les flux redirigés écrivent dans ce log pour le thread de la requête : cela permet de rediriger les messages d'exceptions et autres
		RedirectOutputStream.loggers.set(log);

		// affiche la version de l'application
		log.info("================================================");	
		log.info("Lancement de " + AppConst.APPLICATION_NAME + " version " + AppConst.APPLICATION_VERSION + " du " + AppConst.APPLICATION_DATE);

		// s'il y a des warnings, alors on les écrits
		if ( warning.isEmpty() == false )
			log.warning(warning);

		// paramètres de la conversion PDF
		ConversionParameter convParam = new ConversionParameter(log, codeBanque, content);

		// récupère les fichiers reçus 
		if (request != null && ServletFileUpload.isMultipartContent(request)) 
		{
			try	
			{
				getAttachedFiles(request, log, config, convParam);	
				isFilesAttachedMode = true;		
			}
			catch (Exception ex) 
			{
				response.setContentType("text/plain");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.getWriter().println("Erreur de lectures des fichiers attachés : " + ex.getMessage());
				RedirectOutputStream.loggers.remove();
				return;				
			}
		}

		// The JSON parameters are read only for a JSON body, or when there is no request at all,
		// as in the debug launch from main.
		if(content != null && (request == null || request.getContentLength() != 0 && request.getContentType().endsWith("json")))
		{

			try {
				// paramètres de l'opération de la conversion PDF					
				convParam.readConversionParameter();
			}
			catch (Exception ex) 
			{
				response.setContentType("text/plain");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.getWriter().println("Erreur de lectures des paramètres de la conversion");
				RedirectOutputStream.loggers.remove();
				return;				
			}
		} 
		

		try
		{	
			PdfGenerator pdfGenerator = new PdfGenerator(log, config, convParam);
			pdfGenerator.generate();

			log.info("Génération du fichier pdf OK");
			if (response != null)
				sendOkResponse(response, request, convParam, log);

			// efface les fichiers générés si on n'est pas en mode débogue
			// efface les fichiers d'entrée et de sortie si tous les fichiers sont fournis grâce à l'upload
			if (isFilesAttachedMode == true && !config.getDebugMode()) 
			{	
				try
				{
					// If one delete throws, the remaining files are left in place. The error is
					// ignored, and the response has already been sent.
					Files.delete(Paths.get(convParam.getFichierIn()));
					Files.delete(Paths.get(convParam.getFichierOut()));
					Files.delete(Paths.get(convParam.getFichierXslt()));
				}
				catch (Exception ex){}
			}
			else if (isFilesAttachedMode == true && config.getDebugMode() == true) 
				log.warning("Le mode déboguage est activé, pas de suppression des fichiers générés par l'application");
			
			log.info("Fin génération fichier");
		}
		catch (Exception ex) 
		{
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().println("Erreur de conversion : " + ex.getMessage());
			return;				
		}
		finally
		{
			// Also runs after the return in the catch block, so the log is closed on a conversion
			// failure as well.
			RedirectOutputStream.loggers.remove();
			log.terminate();
		}			

	}

	/**
	 * Récupère dans la requête les fichiers attachés et les enregistres sur le disque
	 * @param request requête html
	 * @param logger Gestion des fichiers des fichiers logs
	 * @param config fichier de configuration
	 * @param convParam paramètres de la conversion PDF
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getAttachedFiles(HttpServletRequest request, Logger logger, Config config, ConversionParameter convParam) throws Exception 
	{
        String fichierIn    = "";
        String fichierOut   = "";
        String fichierXsl   = "";
        
		logger.debug( "Début récupération fichier attaché");

	    // Create a factory for disk-based file items
	    DiskFileItemFactory factory = new DiskFileItemFactory();

	    // Set factory constraints
	    factory.setSizeThreshold(1024*1024); // N'enregistre pas directement sur le disque si la taille est inférieure à 1 Meg

	    StringBuilder builder = new StringBuilder(config.getTmpDir());
		builder.append(File.separator).append(config.getCodeBanque()).append(File.separator).append(AppConst.APPLICATION_NAME);
		// The folder is tmpDir/bankCode/application name, for example tmp/17806/<name>. It is
		// created on first use for each bank.
		if (Files.exists(Paths.get(builder.toString())) == false)
			Files.createDirectories(Paths.get(builder.toString()));  

	    factory.setRepository(
	    	new File(builder.toString())
	    );

	    // Create a new file upload handler
	    ServletFileUpload upload = new ServletFileUpload(factory);

	    // Set overall request size constraint
	    upload.setSizeMax(1024*1024*32); // 32 Mbytes maximum 

	    // analyse la requête http pour récupérer les fichiers
	    List fileItems = upload.parseRequest(request);

	    // Process the uploaded items and write them
	    Iterator i = fileItems.iterator();
	    while ( i.hasNext () ) 
	    {
	        FileItem fi = (FileItem)i.next ();
	        String fieldName 	= fi.getFieldName();
	        String fileName 	= fi.getName();
	        String contentType 	= fi.getContentType();
	        boolean isInMemory 	= fi.isInMemory();
	        long sizeInBytes 	= fi.getSize();
	       
	        logger.debug("fieldName : " + fieldName);
	        logger.debug("fileName : " + fileName);
	        logger.debug("contentType : " + contentType);
	        logger.debug("isInMemory : " + isInMemory);
	        logger.debug("sizeInBytes : " + sizeInBytes);

	        // Write the file (les séparateurs de chemin du nom de champ sont neutralisés)
	        String safeFieldName = fieldName == null ? null : fieldName.replaceAll("[\\\\/]", "_");
	        // The random suffix keeps parts with the same field name, or concurrent requests, from
	        // overwriting each other.
	        File file = new File( builder.toString() + File.separator + safeFieldName + "_" + Util.generateAlea(10));
	        fi.write(file) ;
	        
	        // Fields starting with "xml" set the input and fields starting with "xsl" set the
	        // stylesheet. If several match, the last one wins. Other parts are still written to
	        // disk.
	        if (fieldName.startsWith("xml") == true)
	        	fichierIn = file.getAbsolutePath();
	        else if (fieldName.startsWith("xsl") == true)
	        	fichierXsl = file.getAbsolutePath();
	    }							
        
	    // This appends to the same builder and changes it, so it must come after the loop that
	    // still uses the bare folder path.
	    fichierOut = builder.append(File.separator).append("out_" + Util.generateAlea(10)+ ".pdf").toString(); 
	    
	    logger.debug("Fichier xml : " + fichierIn);
	    logger.debug("Fichier xsl : " + fichierXsl);
	    logger.debug("Fichier pdf : " + fichierOut);
	    
	    convParam.setElements(
					    	fichierIn, 
					    	fichierOut, 
					    	fichierXsl);
	}

	/**
	 * Indique si le code banque peut servir de nom de dossier
	 * @param code code banque extrait de l'URL
	 * @return vrai si le code ne désigne pas un autre dossier
	 */
	private static boolean isValidCodeBanque(String code)
	{
		// Rejects null, empty, "." and "..", along with any separator, drive colon or NUL
		// character that would make the code more than one folder name.
		return code != null
			&& code.isEmpty() == false
			&& code.equals(".") == false
			&& code.equals("..") == false
			&& code.indexOf('/') < 0
			&& code.indexOf('\\') < 0
			&& code.indexOf(':') < 0
			&& code.indexOf('\0') < 0;
	}

	/**
	 * Affichage de la génération dans la réponse HTML
	 * @param response réponse html
	 * @param request requête html
	 * @param convParam paramètres de la conversion PDF
	 * @param logger Gestion des fichiers des fichiers logs
	 * @throws IOException
	 */
	public void sendOkResponse(HttpServletResponse response, HttpServletRequest request, ConversionParameter convParam, Logger logger) throws IOException
	{
		// écrit la réponse http
		logger.debug("Constitution de la réponse");
		response.setContentType("application/pdf");

		OutputStream outStream 		= response.getOutputStream();
		FileInputStream inStream    = new FileInputStream( new File( convParam.getFichierOut() ));
		
		try
		{
			byte[] buffer = new byte[4096];
			int bytesRead;
			// Stops at end of file, where read returns -1.
			while ((bytesRead = inStream.read(buffer)) > 0) 
			{
				outStream.write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			inStream.close();
		}
		outStream.flush();
		response.setStatus(HttpServletResponse.SC_OK);
	}

	public static void main(String[] args) throws IOException 
	{
		AppConst.DEBUG_MODE = true;
		
		System.out.println("Lancement de l'application en mode débogue (post)");
		System.out.println(AppConst.APPLICATION_VERSION);

	    WsImppdf program = new WsImppdf();
		if (args != null &&  args.length >= 2 && args[0].equals("--debug"))
		{
			program.debugJsonContent = "{\"in\": \"C:\\\\Projet\\\\Imppdf_NEW\\\\PMF\\\\tmp\\\\trans2\\\\CTRJ5SULUqhHtTm_utf8.xml\", \"out\": \"C:\\\\Projet\\\\Imppdf_NEW\\\\PMF\\\\tmp\\\\test_imp_out.pdf\",\"xslt\": \"C:\\\\Projet\\\\Imppdf_NEW\\\\PMF\\\\tmp\\\\trans2\\\\XSL_Yn6f3YiKBeso_utf8.xsl\"}";
			program.doPost(null, null); 
			return;
		}
	}

}
