/*
 * Holds a user's email and name, with no methods.
 */
package br.com.landania.player.Model;

public class Usuario {
        String email;
        String nome;
}
