package bd.org.qm.libmeditation.etc;

/**
 * Takes one value and returns nothing; SimpleAdapter hands each row to one of these to bind it.
 */
public interface TheConsumer<T> {
    void accept(T t);
}
