package model;

/**
 * One item that the sync package reports to its ItemListener.
 */
public class Item {
}
