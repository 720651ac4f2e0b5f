/*
 * Orders Contact objects for the contact list with the highest score first. The score is a type
 * tier (invite above adfrind above all other types), plus a small bonus per rank when rankByType
 * is set. Ties are broken by case-insensitive name.
 */
package info.selvitia.android.talk;

import info.selvitia.android.roster.Contact;

import java.util.Comparator;

class ContactComparator
implements Comparator<Contact> {
    /**
     * When false, only the type tier and the name decide the order, and rank is ignored.
     */
    public boolean rankByType = true;
    public boolean sortingActive;

    ContactComparator() {
    }

    @Override
    public int compare(Contact first, Contact second) {
        int bv2;
        int av2 = bv2 = 0;
        // Tier values are far larger than any rank bonus (at most 23), so rank only reorders
        // contacts of the same type.
        if (first.type == Contact.ChatType.adfrind) av2 = 1000;
        if (second.type == Contact.ChatType.adfrind) bv2 = 1000;
        if (first.type == Contact.ChatType.invite) av2 = 2000;
        if (second.type == Contact.ChatType.invite) bv2 = 2000;

        if (this.rankByType) {
            int firstScore = av2 += 0;
            int secondScore = bv2 += 0;

            switch (first.rank) {
                case 1: 
                    firstScore += 23;
                    break;
                case 2: 
                    firstScore += 22;
                    break;
                case 3: 
                    firstScore += 20;
                    break;
                case 4: 
                    firstScore += 23;
                    break;
                case 5: 
                    firstScore += 21;
                    break;
            }
            switch (second.rank) {

                case 1: 
                    secondScore += 23;
                    break;
                case 2: 
                    secondScore += 22;
                    break;
                case 3: 
                    secondScore += 20;
                    break;
                case 4: 
                    secondScore += 23;
                    break;
                case 5: 
                    secondScore += 21;
                    break;
            }


            av2 = firstScore;
            bv2 = secondScore;
        }

        // The reversed subtraction puts larger scores first. For example, comparing an invite of
        // rank 3 (2020) with an adfrind of rank 1 (1023) gives 1023 - 2020 = -997, so the invite
        // sorts first.
        int diff = bv2 - av2;
        if (diff == 0) {
            String firstName = first.name;
            diff = firstName.compareToIgnoreCase(second.name);
        }

        return diff;
    }
}
