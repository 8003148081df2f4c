/*
 * A bare ItemList subclass whose constructor takes the owning dialog but stores nothing.
 */
package unnamed;

final class MenuList extends ItemList {

    MenuList(final OptionDialog owner) {
    }

}
