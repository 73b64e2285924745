package com.evtavan.catalogue.impl;

import com.evtavan.catalogue.Attribute;
import com.evtavan.catalogue.AttributeOperatorValue;
import com.evtavan.catalogue.Entity;
import com.evtavan.catalogue.EntityTypeCriteria;
import com.evtavan.catalogue.Home;
import com.evtavan.catalogue.ValidationException;
import com.evtavan.catalogue.Value;

import java.util.Collection;
import java.util.LinkedList;
import java.util.SortedMap;

/**
 * Validator is used to validate property values.
 *
 */
public abstract class Validator {
    /**
     * validate method has to implement any types and any manner of property validation.
     *
     * @param entity
     * @param attribute - attribute which is validating
     * @param values - sorted map of values (key is value sort order)
     *
     * @return
     *
     * @see Attribute
     * @see Entity
     * @see Value
     * @see ValidationException
     * @see Home
     */
    public abstract Collection validate(Entity entity, Attribute attribute, SortedMap values);

    /**
     * validateUnuiqueness checks if attribute's value is unique
     *
     * @param contentObject
     * @param attribute - attribute which is validating
     * @param values - sorted map of values (key is value sort order)
     *
     * @return
     *
     * @see Attribute
     * @see Attribute
     * @see Entity
     * @see ValidationException
     * @see Value
     * @see Entity
     * @see ValidationException
     * @see Validator
     * @see Home
     */
    protected Collection validateUniqueness(Entity contentObject, Attribute attribute, SortedMap values) {
        // Problems are returned as ValidationException objects, not thrown; an empty result means
        // the value passed.
        LinkedList result = new LinkedList();

        // An empty map gives a single "can not be empty" error. The display name is looked up
        // again through Home, not taken from the passed attribute.
        if(values.size()==0){
            result
                    .add(new ValidationException("\"" + Home.getInstance().getAttribute(attribute.getEntityType(),
                                    attribute.getSystemName()).getDisplayName() + "\" "+"value can not be empty"
                    )
                    );
        }else{
            // Only the first value, the one with the lowest sort-order key, is checked.
            Value value = (Value)values.values().iterator().next();

            Collection criteria = new LinkedList();
            criteria.add(new AttributeOperatorValue(attribute.getSystemName(), value));
            Collection criteriaCollection = new LinkedList();
            criteriaCollection.add(new EntityTypeCriteria(
                    attribute.getEntityType(),
                    criteria
            )
            );
            // Finds entities of the attribute's entity type whose attribute equals this value.
            Collection collection = Home.getInstance().search(criteriaCollection);
            if(collection.size()>0)
            {
                // Only the first hit is compared. If it is the entity being validated, re-saving
                // its own value is not reported as a duplicate.
                if(!((Entity)collection.iterator().next()).getUid()
                        .equals(contentObject.getUid()))
                    result.add(new
                    ValidationException(
                            "The changes were not successful because they would create duplicate value in "

                            + Home.getInstance().getAttribute(attribute.getEntityType(),
                                    attribute.getSystemName()).getDisplayName() + " attribute")
                    );

            }
        }


        return result;
    }

}
