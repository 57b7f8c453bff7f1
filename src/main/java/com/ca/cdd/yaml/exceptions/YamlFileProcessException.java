/*
 * Unchecked exception that carries only a message, without the causing exception.
 */
package com.ca.cdd.yaml.exceptions;

public class YamlFileProcessException extends RuntimeException {

    public YamlFileProcessException(String message) {
        super(message);
    }

}
