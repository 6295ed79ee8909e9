package com.valterio.pext;

import com.google.common.collect.Sets;
import com.valterio.pext.model.Group;

import java.util.Set;

public class GroupUtil {
    // Helper method to get a Set<Long> of phone numbers from the users array on a Group
    public static Set<Long> getPhoneNumbers(Group group) {
        Set<Long> numbers = Sets.newHashSet();

        // A group with no users yields an empty set.
        if (group.users == null) {
            return numbers;
        }

        for (String phone : group.users) {
            // Strings are of the format "country_code-phone_number"
            String[] bits = phone.split("-");
            long number = PextPhoneNumberUtil.longRepresentation(bits[0], bits[1]);
            numbers.add(number);
        }

        return numbers;
    }
}
