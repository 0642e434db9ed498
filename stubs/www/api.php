[
  {"symbol": "BTC", "name": "Bitcoin", "price": "1", "exchange": "stand-in"},
  {"symbol": "LTC", "name": "Litecoin", "price": "0.0215", "exchange": "stand-in"},
  {"symbol": "DOGE", "name": "Dogecoin", "price": "0.00000152", "exchange": "stand-in"},
  {"symbol": "FTC", "name": "Feathercoin", "price": "0.00031", "exchange": "stand-in"}
]
