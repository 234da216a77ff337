package com.dallavio.ws_imppdf;

/**
 *
 * @brief Classe de gestion des constantes de l'application
 *
 */
public class AppConst {

    static final String APPLICATION_NAME        = "ws_imppdf"        ;
    static final String APPLICATION_VERSION     = "5-00-005"         ;
    static final String APPLICATION_DATE        = "13/09/2025"       ;
    
    /**
     * Not final: readConfig reads it to choose between a config file relative to the working
     * directory and the deployed one.
     */
    static boolean DEBUG_MODE         = false              ;


    /**
     * @brief Constructeur privé car la classe ne dois pas être instanciable
     */
    private AppConst() {
    }

}
