{"data":{"current_condition":[{"temp_C":"18","temp_F":"64","weatherCode":"116","weatherDesc":[{"value":"Partly cloudy"}]}]}}
