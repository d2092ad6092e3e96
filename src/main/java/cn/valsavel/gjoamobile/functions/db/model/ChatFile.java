/*
 * Serializable holder pairing a file's id with its name, with no behaviour of its own.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class ChatFile implements Serializable {

    public String id;

    public String name;

}
