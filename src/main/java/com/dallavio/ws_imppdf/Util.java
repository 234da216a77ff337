package com.dallavio.ws_imppdf;

import java.security.SecureRandom;

/**
 * @brief Classe des fonctions utilitaires de l'application
 */
public class Util {

    private static final String         ALEA_CARACTERES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom   ALEA            = new SecureRandom();

    /**
     * @brief Constructeur privé car la classe ne dois pas être instanciable
     */
    private Util() {
    }

    /**
     * @brief Génération d'une chaîne aléatoire de lettres et de chiffres
     * @param length longueur de la chaîne
     * @return chaîne aléatoire, utilisée pour rendre unique un nom de fichier
     */
    public static String generateAlea(int length) {
        StringBuilder builder = new StringBuilder(length);
        // Zero or less gives an empty string; a negative length makes the StringBuilder
        // constructor throw.
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits.
            builder.append(ALEA_CARACTERES.charAt(ALEA.nextInt(ALEA_CARACTERES.length())));
        }
        return builder.toString();
    }
}
